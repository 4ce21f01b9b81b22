// Stand-in for Android-Image-Cropper's CropImageActivity: without showing an editor, it crops the
// largest centred region of the asked aspect ratio, scales it up to the minimum size, writes it as
// a JPEG into cacheDir and finishes with its Uri (RESULT_OK), or with the error
// (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE).
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No editor is shown, so this never finishes with RESULT_CANCELED, which the library gives
        // when the user backs out of its editor.
        try {
            val result = Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(crop()))
            setResult(RESULT_OK, result)
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }

    private fun crop(): File {
        val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE) ?: throw IOException("No image to crop")
        val image = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode $source")
        val aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0)
        val aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0)
        var width = image.width
        var height = image.height
        if (aspectX > 0 && aspectY > 0) {
            if (width.toLong() * aspectY > height.toLong() * aspectX) {
                width = (height.toLong() * aspectX / aspectY).toInt()
            } else {
                height = (width.toLong() * aspectY / aspectX).toInt()
            }
        }
        var cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)

        // A crop smaller than the minimum is enlarged here; in the library the minimum only limits
        // how small the crop window may be drawn.
        val scale = maxOf(
            intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0).toFloat() / width,
            intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0).toFloat() / height
        )
        if (scale > 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, (width * scale).roundToInt(), (height * scale).roundToInt(), true)
        }

        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }
}
