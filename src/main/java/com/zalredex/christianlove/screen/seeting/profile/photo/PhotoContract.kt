/*
 * Sets the contract between the profile photo screen and its presenter. The view gives click
 * streams for five sub-image slots and an upload button, along with methods that show image
 * changes. The presenter uploads, deletes and modifies photos and changes the main photo slot.
 */
package com.zalredex.christianlove.screen.seeting.profile.photo

import android.net.Uri

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

import io.reactivex.Observable

import kotlin.Unit

interface PhotoContract {
    /**
     * The View is typed to BasePresenter, not PhotoContract.Presenter, so its presenter reference
     * exposes only the base methods.
     */
    interface View : BaseView<BasePresenter> {

        fun getSubImage1Click(): Observable<Unit>
        fun getSubImage2Click(): Observable<Unit>
        fun getSubImage3Click(): Observable<Unit>
        fun getSubImage4Click(): Observable<Unit>
        fun getSubImage5Click(): Observable<Unit>

        fun getPhotoUploadClick(): Observable<Unit>

        fun selectImage(number: Int)
        fun deleteImage(index: Int)
        fun addImage(uri: Uri)
        fun modifyImage(index: Int, uri: Uri)
        fun representationChangeImage(index: Int)


        fun imageSelectDialog()
    }

    interface Presenter : BasePresenter {
        fun uploadProfilePhoto(uri: Uri) //이미지 업로드
        fun deleteProfilePhoto(index: Int) //이미지 삭제
        fun modifyProfile(index: Int, uri: Uri) // 이미지 수정
        fun setProfileSlot(index: Int) //대표 프로필 바꾸기
    }
}
