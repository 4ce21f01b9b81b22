// Stand-in for TedBottomPicker: picks images or a video through the platform's own picker
// (ACTION_GET_CONTENT), started from a headless Fragment, and hands the chosen Uris on.
package gun0912.tedbottompicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object TedBottomPicker {

    @JvmStatic
    fun with(activity: FragmentActivity) = Builder(activity)

    fun interface OnImageSelectedListener {
        fun onImageSelected(uri: Uri)
    }

    fun interface OnMultiImageSelectedListener {
        fun onImagesSelected(uriList: MutableList<Uri>)
    }

    class Builder internal constructor(private val activity: FragmentActivity) {
        /** Kept for the callers; the platform's picker offers whatever sources the device has. */
        @JvmField
        var showCamera = false
        private var maxCount = Int.MAX_VALUE
        private var maxCountErrorText: String? = null
        private var mimeType = "image/*"

        fun setSelectMaxCount(count: Int): Builder {
            maxCount = count
            return this
        }

        fun setSelectMaxCountErrorText(text: String): Builder {
            maxCountErrorText = text
            return this
        }

        fun showVideoMedia(): Builder {
            mimeType = "video/*"
            return this
        }

        fun show(listener: OnImageSelectedListener) {
            pick(false) { listener.onImageSelected(it.first()) }
        }

        fun showMultiImage(listener: OnMultiImageSelectedListener) {
            pick(true) { uris ->
                if (uris.size > maxCount) {
                    maxCountErrorText?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
                }
                // The platform's picker sets no limit, so items beyond the maximum are dropped
                // after the pick, where the library's own picker refuses them while they are being
                // chosen.
                listener.onImagesSelected(uris.take(maxCount).toMutableList())
            }
        }

        private fun pick(multiple: Boolean, onPicked: (List<Uri>) -> Unit) {
            val fragment = PickerFragment()
            fragment.request = Intent(Intent.ACTION_GET_CONTENT)
                .setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            fragment.onPicked = onPicked
            activity.supportFragmentManager.beginTransaction().add(fragment, "TedBottomPicker").commitAllowingStateLoss()
        }
    }
}

/** Starts the picker once and removes itself when the answer comes; a cancelled pick calls nobody. */
internal class PickerFragment : Fragment() {
    var request: Intent? = null
    var onPicked: ((List<Uri>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = request
        if (savedInstanceState == null && request != null) {
            startActivityForResult(request, REQUEST_PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        if (resultCode != Activity.RESULT_OK || data == null) return
        val clips = data.clipData
        val uris = if (clips != null) (0 until clips.itemCount).map { clips.getItemAt(it).uri } else listOfNotNull(data.data)
        if (uris.isNotEmpty()) onPicked?.invoke(uris)
    }

    private companion object {
        const val REQUEST_PICK = 1
    }
}
