/*
 * Runs the profile-photo screen's actions. Each of the four photo operations sends one
 * christianloveApi request bound to view.scopeProvider. On success it replaces the photos and
 * primary photo of the cached UserData.member with what the response returns, and only then tells
 * the view which slot changed. An HttpException is shown through errorApiDialog with its parsed
 * error data, and every failure's stack trace is printed. start wires the view's click streams
 * through viewEvent.
 */
package com.zalredex.christianlove.screen.seeting.profile.photo

import android.net.Uri
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.prepareFilePart
import retrofit2.HttpException

class PhotoPresenter(private val view : PhotoContract.View)
    : PhotoContract.Presenter {

    /**
     * Replaces the photo at index. The file part built from uri goes first and the index second.
     */
    override fun modifyProfile(index: Int, uri: Uri) {
        christianloveApi.modifyProfile(uri.prepareFilePart(), index)
            .autoDisposable(view.scopeProvider)
            .subscribe(
                {
                    // The primary photo is always taken as the first entry of the returned list.
                    // It is null when the response has no photos.
                    UserData.member = UserData.member?.copy(photos = it.photos, photo = it.photos?.firstOrNull())
                    // The view is told only after the cached member has been replaced, so the
                    // screen and UserData agree once the slot is redrawn.
                    view.modifyImage(index, uri)
                },
                {
                    // Only HttpException carries server error data for the dialog. Other failures,
                    // such as connection errors, are just printed and leave the view unchanged.
                    if (it is HttpException) view.errorApiDialog(it.getError().data)
                    it.printStackTrace()
                }
            )
    }

    override fun deleteProfilePhoto(index: Int) {
        christianloveApi.deleteProfilePhoto(index)
            .autoDisposable(view.scopeProvider)
            .subscribe(
                {
                    UserData.member = UserData.member?.copy(photos = it.photos, photo = it.photos?.firstOrNull())
                    view.deleteImage(index)
                },
                {
                    if (it is HttpException) view.errorApiDialog(it.getError().data)
                    it.printStackTrace()
                }
            )
    }

    override fun setProfileSlot(index: Int) {
        // Marks the photo at index as the primary slot on the server. uploadProfilePhoto also
        // calls this with 0.
        christianloveApi.setProfileSlot(index)
            .autoDisposable(view.scopeProvider)
            .subscribe(
                {
                    UserData.member = UserData.member?.copy(photos = it.photos, photo = it.photos?.firstOrNull())
                    view.representationChangeImage(index)
                },
                {
                    if (it is HttpException) view.errorApiDialog(it.getError().data)
                    it.printStackTrace()
                }
            )
    }

    override fun uploadProfilePhoto(uri: Uri) {
        christianloveApi.uploadProfilePhoto(uri.prepareFilePart())
            .autoDisposable(view.scopeProvider)
            .subscribe(
                {
                    // This check runs before the next line replaces the member, so it tests the
                    // state before this upload. If there was no primary photo, or no cached member
                    // at all, a separate setProfileSlot(0) request is started and runs
                    // independently of this one.
                    if (UserData.member?.photo == null) setProfileSlot(0)
                    UserData.member = UserData.member?.copy(photos = it.photos, photo = it.photos?.firstOrNull())
                    view.addImage(uri)
                },
                {
                    if (it is HttpException) view.errorApiDialog(it.getError().data)
                    it.printStackTrace()
                }
            )
    }

    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        // The upload button passes -1, while the five sub-image buttons pass their slot positions
        // 0 to 4 to the same selectImage.
        view.getPhotoUploadClick().autoDisposable(view.scopeProvider).subscribe { view.selectImage(-1) }
        view.getSubImage1Click().autoDisposable(view.scopeProvider).subscribe { view.selectImage(0) }
        view.getSubImage2Click().autoDisposable(view.scopeProvider).subscribe { view.selectImage(1) }
        view.getSubImage3Click().autoDisposable(view.scopeProvider).subscribe { view.selectImage(2) }
        view.getSubImage4Click().autoDisposable(view.scopeProvider).subscribe { view.selectImage(3) }
        view.getSubImage5Click().autoDisposable(view.scopeProvider).subscribe { view.selectImage(4) }
    }
}
