/*
 * Lets the user manage up to five profile photos. Tapping a slot opens a SelectDialog whose
 * choices depend on the slot and on UserData.member's photos, and the chosen action goes to
 * PhotoPresenter. Adding or replacing a photo runs the system picker and then the cropper, and
 * onActivityResult chooses between upload and modify by whether the slot in selectImage already
 * holds a photo. The presenter reports back through addImage, modifyImage, deleteImage or
 * representationChangeImage. Each shows a message and calls update(), which redraws the main
 * image, the five thumbnails and their markers from UserData.member and resets selectImage to -1.
 */
package com.zalredex.christianlove.screen.seeting.profile.photo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.net.toUri

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.throttleClicks
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable

class PhotoFragment : BaseFragment(), PhotoContract.View {

    /**
     * Thumbnails in slot order. update() shows photos[i] in view i, so this order must match the
     * order of the photos list.
     */
    private lateinit var profileImageViews: List<AppCompatImageView>

    /**
     * Created in onViewCreated, and every menu action and crop result is passed to it.
     */
    private lateinit var presenter: PhotoPresenter

    /**
     * Slot chosen in selectImage(), read when the crop result returns. -1 means no slot, and
     * getOrNull(-1) is null, so a result with -1 goes to upload.
     */
    private var selectImage: Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_register_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity
        profileImageViews = listOf(
            requireView().findViewById(R.id.register_sub_img1),
            requireView().findViewById(R.id.register_sub_img2),
            requireView().findViewById(R.id.register_sub_img3),
            requireView().findViewById(R.id.register_sub_img4),
            requireView().findViewById(R.id.register_sub_img5)
        )

        // Started only after the view is inflated, because the click getters below find their
        // views with requireView(), which throws while the fragment has no view.
        presenter = PhotoPresenter(this).apply {
            start()
        }

        // The first draw passes false, so the stored member is drawn as it is and not rewritten.
        update(false)
    }

    override fun getPhotoUploadClick(): Observable<Unit> = requireView().findViewById<AppCompatTextView>(R.id.register_photo_upload).throttleClicks()

    override fun getSubImage1Click(): Observable<Unit> = requireView().findViewById<AppCompatImageView>(R.id.register_sub_img1).throttleClicks()

    override fun getSubImage2Click(): Observable<Unit> = requireView().findViewById<AppCompatImageView>(R.id.register_sub_img2).throttleClicks()

    override fun getSubImage3Click(): Observable<Unit> = requireView().findViewById<AppCompatImageView>(R.id.register_sub_img3).throttleClicks()

    override fun getSubImage4Click(): Observable<Unit> = requireView().findViewById<AppCompatImageView>(R.id.register_sub_img4).throttleClicks()

    override fun getSubImage5Click(): Observable<Unit> = requireView().findViewById<AppCompatImageView>(R.id.register_sub_img5).throttleClicks()

    override fun imageSelectDialog() {
        // The picked image returns to onActivityResult under request code 9000 and is then passed
        // to the cropper.
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            9000
        )
    }

    override fun selectImage(number: Int) {
        // Menu entries come from R.array.profile_image and are trimmed below by removing position
        // 1. Two removals need at least three entries, or removeAt throws.
        val list = resources.getStringArray(R.array.profile_image).toMutableList()

        val imgList = UserData.member?.photos?.map { it.toUri() }?.toMutableList() ?: mutableListOf()

        // Slot 0 always loses the original second entry and, with at most one photo, the next one
        // too. Slot -1 and any empty slot lose two entries, and a filled slot from 1 to 4 keeps
        // the whole list. With entries A, B, C, D and three photos, slot 0 shows A, C, D and slot
        // 2 shows all four.
        when {
            number == 0 -> {
                list.removeAt(1)

                if (imgList.size == 1 || imgList.isNullOrEmpty()) {
                    list.removeAt(1)
                }
            }
            number == -1 -> {
                list.removeAt(1)
                list.removeAt(1)
            }
            imgList.isNullOrEmpty() || imgList.getOrNull(number) == null -> {
                list.removeAt(1)
                list.removeAt(1)
            }
        }

        // Stored before the dialog opens so onActivityResult knows which slot the cropped image
        // belongs to.
        selectImage = number

        SelectDialog("사진선택", list, object : SelectDialog.CallBack {
            override fun itemClick(data: String, index: Int) {
                // The handler works with positions in the trimmed list. For slot 0, position 1
                // means delete. For other slots, position 1 means setProfileSlot and position 2
                // means delete. Positions beyond those do nothing.
                if (number == 0) {
                    when (index) {
                        0 -> {
                            // Picking is blocked whenever five photos exist. The check counts the
                            // whole list, not the tapped slot, so replacing a filled slot is also
                            // refused at five.
                            if (imgList.size == 5) {
                                MessageDialog("사진은 최대 5장까지 등록가능하므로, 기존 사진을 변경해주세요.").show(childFragmentManager, "")
                            } else {
                                imageSelectDialog()
                            }
                        }
                        1 -> presenter.deleteProfilePhoto(number)
                    }
                } else {
                    when (index) {
                        0 -> {
                            if (imgList.size == 5) {
                                MessageDialog("사진은 최대 5장까지 등록가능하므로, 기존 사진을 변경해주세요.").show(childFragmentManager, "")
                            } else {
                                imageSelectDialog()
                            }
                        }
                        1 -> presenter.setProfileSlot(number)
                        2 -> presenter.deleteProfilePhoto(number)
                    }
                }
            }
        }).show(childFragmentManager, "")
    }


    /**
     * Each presenter callback shows its message and then calls update() with the default true, so
     * the member copy is redone before redrawing.
     */
    override fun addImage(uri: Uri) {
        messageDialog("선택하신 프로필 사진이 등록 완료되었습니다.")
        update()
    }

    override fun modifyImage(index: Int, uri: Uri) {
        messageDialog("사진이 변경되었습니다.")
        update()
    }

    override fun deleteImage(index: Int) {
        messageDialog("프로필 사진이 삭제되었습니다.")
        update()
    }

    override fun representationChangeImage(index: Int) {
        messageDialog("선택하신 프로필 사진을 대표 사진으로 변경 완료되었습니다.")
        update()
    }

    /**
     * When isUpdate is true, UserData.member is rewritten before drawing. With a null member the
     * let yields null, and the member stays null.
     */
    private fun update(isUpdate: Boolean = true) {
        // Keeps the first 19 fields and sets the 20th to 22nd fields to true, false, true
        if (isUpdate) UserData.member = UserData.member?.let {
            it.copy(
                it.component1(), it.component2(), it.component3(), it.component4(), it.component5(),
                it.component6(), it.component7(), it.component8(), it.component9(), it.component10(),
                it.component11(), it.component12(), it.component13(), it.component14(), it.component15(),
                it.component16(), it.component17(), it.component18(), it.component19(),
                true, false, true
            )
        }

        // Clearing the slot here means a later crop result without a new selectImage() call is
        // treated as an upload.
        selectImage = -1

        val imgList = UserData.member?.photos?.map { it.toUri() }

        // The shared ribbon group shows whenever at least one photo exists.
        requireView().findViewById<Group>(R.id.register_img_ribbon_group).visibility = if (imgList.isNullOrEmpty()) View.GONE else View.VISIBLE

        // With no main photo left, the main view goes back to its placeholder.
        if (UserData.member?.photo == null) {
            requireView().findViewById<AppCompatImageView>(R.id.register_main_img).setImageDrawable(null)
            requireView().findViewById<LinearLayout>(R.id.register_main_img_temp).visibility = View.VISIBLE
        }

        // Walks all five slots. Slot i is filled from photos[i] and stays empty when the list is
        // shorter or null. The slot whose URI equals member.photo is also loaded into the main
        // image, so with photos [a, b] and photo b, slot 1 feeds the main view. If photo is set
        // but matches no slot, the main image keeps what it showed before.
        profileImageViews.forEachIndexed { index, view ->
            val img = imgList?.getOrNull(index)
            if (img != null) {
                if (UserData.member?.photo?.toUri() == img) {
                    requireView().findViewById<AppCompatImageView>(R.id.register_main_img).imageLoad(img.toString())
                    requireView().findViewById<LinearLayout>(R.id.register_main_img_temp).visibility = View.GONE
                }

                view.imageLoad(img.toString())
                // A filled slot hides its heart. Slots 2 to 5 also show their own ribbon group,
                // while slot 1 has none.
                when (index) {
                    0 -> requireView().findViewById<AppCompatImageView>(R.id.register_sub_img1_heart).visibility = View.GONE
                    1 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img2_heart).visibility = View.GONE
                        requireView().findViewById<Group>(R.id.register_img2_ribbon_group).visibility = View.VISIBLE
                    }
                    2 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img3_heart).visibility = View.GONE
                        requireView().findViewById<Group>(R.id.register_img3_ribbon_group).visibility = View.VISIBLE
                    }
                    3 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img4_heart).visibility = View.GONE
                        requireView().findViewById<Group>(R.id.register_img4_ribbon_group).visibility = View.VISIBLE
                    }
                    4 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img5_heart).visibility = View.GONE
                        requireView().findViewById<Group>(R.id.register_img5_ribbon_group).visibility = View.VISIBLE
                    }
                }
            } else {
                // An empty slot clears its image, shows its heart and hides its ribbon group,
                // which undoes the filled state after a delete.
                view.setImageDrawable(null)
                when (index) {
                    0 -> requireView().findViewById<AppCompatImageView>(R.id.register_sub_img1_heart).visibility = View.VISIBLE
                    1 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img2_heart).visibility = View.VISIBLE
                        requireView().findViewById<Group>(R.id.register_img2_ribbon_group).visibility = View.GONE
                    }
                    2 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img3_heart).visibility = View.VISIBLE
                        requireView().findViewById<Group>(R.id.register_img3_ribbon_group).visibility = View.GONE
                    }
                    3 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img4_heart).visibility = View.VISIBLE
                        requireView().findViewById<Group>(R.id.register_img4_ribbon_group).visibility = View.GONE
                    }
                    4 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.register_sub_img5_heart).visibility = View.VISIBLE
                        requireView().findViewById<Group>(R.id.register_img5_ribbon_group).visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // CROP_IMAGE_ACTIVITY_REQUEST_CODE is the request code the cropper library uses when
        // started with start(context, fragment); 9000 is this fragment's own picker request, whose
        // result is forwarded to the cropper.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // Read again from UserData.member when the result arrives, not from the list
                // captured when the menu opened.
                val imgList = UserData.member?.photos?.map { it.toUri() }?.toMutableList() ?: mutableListOf()

                val resultUri = result.uri
                // A slot with no photo, including -1, is uploaded as a new photo, and a filled
                // slot is replaced at that index.
                if (imgList.getOrNull(selectImage) == null) {
                    presenter.uploadProfilePhoto(resultUri)
                } else {

                    presenter.modifyProfile(selectImage, resultUri)
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        } else if (requestCode == 9000 && resultCode == Activity.RESULT_OK && data != null) {
            // A picker result without a URI is dropped, and the cropper is not started.
            val imageUri = data.data
            if (imageUri != null) {
                // The cropper is started with this fragment so its result returns here. It asks
                // for a square crop of at least 500 by 500.
                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setMinCropResultSize(500, 500)
                        .setAspectRatio(1,1)
                        .start(requireContext(), this)
            }
        }

    }

}
