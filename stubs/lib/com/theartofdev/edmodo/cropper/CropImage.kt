// Stand-in for Android-Image-Cropper's CropImage: builds the request for CropImageActivity and
// reads its result back.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_MIN_WIDTH = "CROP_IMAGE_EXTRA_MIN_WIDTH"
    internal const val EXTRA_MIN_HEIGHT = "CROP_IMAGE_EXTRA_MIN_HEIGHT"
    internal const val EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X"
    internal const val EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y"
    internal const val EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    internal const val EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    @JvmStatic
    fun activity(uri: Uri) = ActivityBuilder(uri)

    /**
     * A null data Intent still gives an ActivityResult here, with a null Uri and error, whereas
     * the library returns null for it.
     */
    @JvmStatic
    fun getActivityResult(data: Intent?) = ActivityResult(
        data?.getParcelableExtra(EXTRA_RESULT),
        data?.getSerializableExtra(EXTRA_ERROR) as Exception?
    )

    class ActivityBuilder internal constructor(private val source: Uri) {
        private var minWidth = 0
        private var minHeight = 0
        private var aspectX = 0
        private var aspectY = 0

        /** Guidelines belong to a crop editor, which this stand-in does not show. */
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        /** The crop is always a rectangle. */
        fun setCropShape(cropShape: CropImageView.CropShape): ActivityBuilder = this

        fun setMinCropResultSize(minCropResultWidth: Int, minCropResultHeight: Int): ActivityBuilder {
            minWidth = minCropResultWidth
            minHeight = minCropResultHeight
            return this
        }

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            aspectX = aspectRatioX
            aspectY = aspectRatioY
            return this
        }

        fun start(context: Context, fragment: Fragment) {
            val intent = Intent(context, CropImageActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_MIN_WIDTH, minWidth)
                .putExtra(EXTRA_MIN_HEIGHT, minHeight)
                .putExtra(EXTRA_ASPECT_X, aspectX)
                .putExtra(EXTRA_ASPECT_Y, aspectY)
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /** The cropped image's Uri, or the error that stopped the crop. */
    class ActivityResult internal constructor(private val resultUri: Uri?, val error: Exception?) {
        /**
         * Reading the Uri of a crop that gave no image throws IllegalStateException here; the
         * library's ActivityResult returns null instead.
         */
        val uri: Uri
            get() = resultUri ?: throw IllegalStateException("The crop gave no image", error)
    }
}
