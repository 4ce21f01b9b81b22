/*
 * Extension helpers for Android screens, Rx streams and OkHttp upload bodies. The media pickers
 * share one flow: each wraps a camera and storage permission request from setPermissionCamera in a
 * Single, opens the picker only after the grant callback, and turns the chosen Uri into onSuccess
 * or a denial into onError. The autoDisposable overloads are meant to be applied last in a chain,
 * so results arrive on the main thread and subscriptions end with the given scope. The toast,
 * dialog, span, clipboard, image loading and formatting helpers each stand alone and keep no
 * shared state.
 */
package com.zalredex.christianlove.utils

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.preference.PreferenceManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalredex.christianlove.R
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.jakewharton.rxbinding3.view.clicks
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.CompletableSubscribeProxy
import com.uber.autodispose.FlowableSubscribeProxy
import com.uber.autodispose.MaybeSubscribeProxy
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.ScopeProvider
import com.uber.autodispose.SingleSubscribeProxy

import gun0912.tedbottompicker.TedBottomPicker

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Toast */
fun Context.toast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

/**
 * Overload for a string resource id; a plain Int argument resolves here rather than to the String
 * version.
 */
fun Context.toast(id: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, id, duration).show()
}

/** RxBinding */
fun View.throttleClicks(): Observable<Unit> =
    clicks().throttleFirst(700, TimeUnit.MILLISECONDS)

/**
 * throttleFirst lets through the first click of each 700 ms window and drops the rest, so taps at
 * 0, 300 and 800 ms emit twice (0 and 800); each pass emits the given data instead of Unit.
 */
fun <T> View.throttleClicks(data: T): Observable<T> =
    clicks().throttleFirst(700, TimeUnit.MILLISECONDS).map { data }

/** SharedPreference */
fun Context.sharedPreferences() =
    PreferenceManager.getDefaultSharedPreferences(this)

/**
 * applyDimension multiplies by screen density, and toInt truncates, e.g. 10 dp at density 2.625
 * gives 26.25, returned as 26.
 */
fun Context.dpToPx(dp: Int) =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        resources.displayMetrics
    ).toInt()

/**
 * title and msg accept either a String or a string resource Int.
 */
fun Context.showSimpleDialog(
    title: Any? = null,
    msg: Any? = null,
    onClick: DialogInterface.OnClickListener? = null,
    onCancel: DialogInterface.OnClickListener? = null
) {
    AlertDialog.Builder(this).apply {
        // A title of any other type falls through the when and leaves the title unset.
        title?.also {
            when (it) {
                is String -> setTitle(it)
                is Int -> setTitle(it)
            }
        }
        // Inside apply, this is msg, yet setMessage still resolves to the outer Builder; other
        // types set no message.
        msg?.apply {
            when (this) {
                is String -> {
                    setMessage(this)
                }
                is Int -> {
                    setMessage(this)
                }
            }
        }
        // Back presses and outside touches do not dismiss this dialog; its buttons do.
        setCancelable(false)
        // The OK button is always added; with a null onClick, pressing it only dismisses the
        // dialog.
        setPositiveButton(android.R.string.ok, onClick)
        // A Cancel button appears only when onCancel is given, so by default OK is the only way
        // out.
        onCancel?.let { setNegativeButton(android.R.string.cancel, it) }

        // The Builder's show() creates the dialog and displays it at once.
        show()
    }
}

/**
 * Each pair is a start-inclusive, end-exclusive character range, e.g. "Hello world" with (0, 5)
 * colors "Hello"; a range outside the text makes setSpan throw.
 */
fun Context.getPinkSpan(str: String, index: List<Pair<Int, Int>>): SpannableStringBuilder {
    val spannableStringBuilder = SpannableStringBuilder(str)
    index.forEach {
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.pink_FF8D8D)),
            it.first,
            it.second,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return spannableStringBuilder
}

/** Image, Video */
fun FragmentActivity.getImage(): Single<Uri> = Single.create { emitter ->
    setPermissionCamera(R.string.str_permission_camera, R.string.str_permission_camera, object : PermissionListener {
        // The picker opens only after every requested permission is granted; the tapped image's
        // Uri completes the Single.
        override fun onPermissionGranted() {
            TedBottomPicker.with(this@getImage).apply {
                showCamera = true
            }.show {
                emitter.onSuccess(it)
            }
        }

        // Denial becomes an IllegalArgumentException with this fixed message; the list of denied
        // permissions is not passed on.
        override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
            emitter.onError(IllegalArgumentException("onPermissionDenied"))
        }
    })

}

/**
 * Same permission flow as getImage, but for several images at once, delivered together as one
 * list.
 */
fun FragmentActivity.getImages(): Single<List<Uri>> = Single.create { emitter ->
    setPermissionCamera(R.string.str_permission_camera, R.string.str_permission_camera, object : PermissionListener {
        override fun onPermissionGranted() {
            TedBottomPicker.with(this@getImages).apply {
                showCamera = true
                // Selecting past five images shows the error text set on the next line.
                setSelectMaxCount(5)
                setSelectMaxCountErrorText("이미지는 5장까지 업로드 가능합니다.")
            }.showMultiImage { images: MutableList<Uri> ->
                emitter.onSuccess(images)
            }
        }

        override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
            emitter.onError(IllegalArgumentException("onPermissionDenied"))
        }
    })

}

/**
 * Opens the picker in video mode with no camera option, emitting the chosen video's Uri.
 */
fun FragmentActivity.getVideo(): Single<Uri> = Single.create { emitter ->
    setPermissionCamera(R.string.str_permission_camera, R.string.str_permission_camera, object : PermissionListener {
        override fun onPermissionGranted() {
            TedBottomPicker.with(this@getVideo)
                .showVideoMedia()
                .show {
                    emitter.onSuccess(it)
                }
        }

        override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
            emitter.onError(IllegalArgumentException("onPermissionDenied"))
        }
    })
}

/**
 * Camera and both storage permissions are asked in one request, so the listener gets a single
 * grant or deny callback; title is shown as the rationale.
 */
fun Context.setPermissionCamera(title: Int, failMessage: Int, listener: PermissionListener) { // 카메라, 스토리지 권한 한번에 요청

    TedPermission.with(this)
        .setPermissionListener(listener)
        .setRationaleMessage(title)
        .setDeniedMessage(failMessage)
        .setPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        .check()
}

/**
 * With attachToRoot true (the default), LayoutInflater returns this ViewGroup, not the new child;
 * pass false to get the inflated view unattached.
 */
fun ViewGroup.inflate(@LayoutRes resource: Int, attachToRoot: Boolean = true) : View = LayoutInflater.from(context).inflate(resource, this, attachToRoot)

/** Image Load */
fun ImageView.imageLoad(url: String, requestOptions: RequestOptions = defaultImageRequestOptions()) {
    // The load is tied to the view's context lifecycle and replaces any pending load into this
    // view.
    Glide.with(context).load(url).apply(requestOptions).into(this)
}

fun ImageView.imageLoad(file: File, requestOptions: RequestOptions = defaultImageRequestOptions()) {
    Glide.with(context).load(file).apply(requestOptions).into(this)
}

fun ImageView.imageLoad(resId: Int, requestOptions: RequestOptions = defaultImageRequestOptions()) {
    Glide.with(context).load(resId).apply(requestOptions).into(this)
}

/**
 * The label is the clip's description, not the copied text; the new clip replaces the current
 * primary clip.
 */
fun Context.copyString(copy: String) {
    val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clipData = ClipData.newPlainText("christianlove", copy)
    clipboardManager.setPrimaryClip(clipData)
}

/**
 * Grouping follows the default locale, e.g. 1234567 gives "1,234,567" in an English locale.
 */
fun Int.numberFormat() = "%,d".format(this)

/**
 * Rounds half-up to two places, e.g. 1234.567 gives "1,234.57".
 */
fun Double.numberFormat() = "%,.2f".format(this)

fun Long.numberFormat() = "%,d".format(this)

/**
 * Uses the default locale and time zone, giving a four-digit year, then month and day,
 * slash-separated.
 */
fun Date.formatNotifyDate() =
    SimpleDateFormat("yyyy/MM/dd").format(this)


/**
 * The string is sent as a body whose media type is this value as written.
 */
fun String.createPartFromString(): RequestBody =
    toRequestBody("Multipart/related".toMediaType())

/**
 * The file is read when the request body is written, not when this is called.
 */
fun File.createRequestForImage(): RequestBody =
    asRequestBody("image/*".toMediaType())

fun File.createRequestForVideo() : RequestBody =
    asRequestBody("video/*".toMediaType())

/**
 * observeOn comes before as(), so the subscriber's callbacks run on the main thread, and
 * AutoDispose disposes the subscription when the provider's scope ends.
 */
fun <T> Observable<T>.autoDisposable(provider: ScopeProvider): ObservableSubscribeProxy<T> =
    observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(provider))

fun <T> Flowable<T>.autoDisposable(provider: ScopeProvider): FlowableSubscribeProxy<T> =
    observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(provider))

fun <T> Single<T>.autoDisposable(provider: ScopeProvider): SingleSubscribeProxy<T> =
    observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(provider))

fun <T> Maybe<T>.autoDisposable(provider: ScopeProvider): MaybeSubscribeProxy<T> =
    observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(provider))

/**
 * Completable has no item type, so autoDisposable needs Any as its explicit type argument.
 */
fun Completable.autoDisposable(provider: ScopeProvider): CompletableSubscribeProxy =
    observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<Any>(provider))
