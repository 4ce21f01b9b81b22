/*
 * Collects app-wide constants and small helpers. getError reads an HttpException's error body with
 * Gson, falling back to a fixed Error. Many functions here only forward between top-level and
 * extension forms, with @JvmName separating pairs that would otherwise share one JVM signature.
 * Others build an image upload part, map gender codes, check chat authorship and compute times and
 * ages.
 */
package com.zalredex.christianlove.utils

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.core.net.toFile
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.network.data.base.Error
import com.google.gson.Gson
import com.uber.autodispose.ScopeProvider
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Calendar
import java.util.Date
import okhttp3.MultipartBody
import retrofit2.HttpException

const val KEY_TOKEN = "Authorization"
const val PUSH_TOKEN = "push_token"
const val FAIL_CONSUME = "failConsume"

val TALK_INAPP = listOf(
    "500_talk_talent",
    "1500_talk_talent",
    "3500_talk_talent"
)

val CHARM_INAPP = listOf(
    "2_charm_talent",
    "6_charm_talent",
    "10_charm_talent"
)

val ACCEPT_INAPP = listOf(
    "2_accept_talent",
    "6_accept_talent",
    "10_accept_talent"
)

val AGAIN_INAPP = listOf(
    "2_again_talent",
    "8_again_talent",
    "20_again_talent"
)

val CONTACT_INAPP = listOf(
    "2_contact_talent",
    "10_contact_talent",
    "15_contact_talent"
)

val USER_DIALOG = listOf("chatCheckMessageSchedule", "chatInvite", "userSuggest", "profileVisit", "profileVisitMore", "getRateGood", "getRateBad", "follow", "chatCheckMessageAccept", "chatCheckMessage")

const val CHRISTIAN = "CHRISTIAN"
const val MULTIPART_FORM_DATA = "Multipart/related"
const val SERVER_URL = "https://api.app.example"

/**
 * An empty or missing error body gives a fallback Error with an empty code; any other body is
 * parsed as JSON, and one that is not an error object gives the same fallback.
 */
fun getError(httpException: HttpException): Error {
    httpException.response()?.errorBody()?.string().orEmpty().let {
        return if (it.isEmpty())
            Error("", "잠시후 다시 시도해주세요")
        else {
            runCatching { Gson().fromJson(it, Error::class.java) }.getOrNull() ?: Error("", "잠시후 다시 시도해주세요")
        }
    }
}

/** Call forms the screens use beside the extension forms of ExtensionUtils. */
@JvmName("getErrorOf")
fun HttpException.getError() = getError(this)

fun <T> autoDisposable(observable: Observable<T>, provider: ScopeProvider) = observable.autoDisposable(provider)

fun <T> autoDisposable(single: Single<T>, provider: ScopeProvider) = single.autoDisposable(provider)

fun sharedPreferences(context: Context) = context.sharedPreferences()

fun throttleClicks(view: View) = view.throttleClicks()

fun getPinkSpan(context: Context, str: String, index: List<Pair<Int, Int>>) = context.getPinkSpan(str, index)

fun formatNotifyDate(date: Date) = date.formatNotifyDate()

@JvmName("prepareFilePartOf")
fun Uri.prepareFilePart() = prepareFilePart(this)

@JvmName("getGenderOf")
fun Int.getGender() = getGender(this)

@JvmName("isSenderOf")
fun Chat.isSender() = isSender(this)

/**
 * A property whose name starts with "is" already gets a JVM getter named isSender, so the getter
 * is renamed to keep it apart from the functions.
 */
val Chat.isSender: Boolean
    @JvmName("isSenderChat") get() = isSender(this)

fun defaultImageRequestOptions() = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

fun e(msg: Any) {
}

fun d(msg: Any) {
}

/**
 * toFile accepts only file-scheme Uris and throws for others, such as content Uris; the part is
 * sent under the form name photos.
 */
fun prepareFilePart(fileUri: Uri): MultipartBody.Part {
    fileUri.toFile().let {
        return MultipartBody.Part.createFormData("photos", it.name, it.createRequestForImage())
    }
}

/**
 * Example: 0 gives "1"; every other value, including 1, gives "0".
 */
fun getGender(gender: Int): String {
    return if (gender == 0) "1" else "0"
}

/**
 * When UserData.member is null the right-hand side is null, so the result then rests on whether
 * the sender's id is also null.
 */
fun isSender(chat: Chat) = chat.sender.id == UserData.member?.id

/**
 * Gives 12:01 today if noon is still ahead, else 12:01 tomorrow; milliseconds keep the current
 * value. Example: called at 11:30 it gives 12:01 today, and at 12:00:20 it gives 12:01 tomorrow.
 */
fun getTomorrowLunchTime(): Long {
    val calendar = Calendar.getInstance()
    val nowTime = Date().time
    calendar.set(Calendar.HOUR_OF_DAY, 12)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    // Noon has already passed today, so move to tomorrow
    if (calendar.time.time - nowTime <= 0) {
        // Calendar is lenient by default, so a day past the month's end, such as 32, rolls into
        // the first of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH] + 1)
    }
    calendar.set(Calendar.MINUTE, 1)
    return calendar.time.time
}

/**
 * Example: a birth string starting with a year 20 below the current one gives "21". Strings
 * shorter than four characters, or not starting with four digits, throw.
 */
fun getAge(birth: String): String = (Calendar.getInstance().get(Calendar.YEAR) - birth.substring(0, 4).toInt() + 1).toString()
