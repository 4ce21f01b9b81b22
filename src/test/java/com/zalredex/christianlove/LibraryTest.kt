/*
 * Exercises the app's small helpers under Robolectric: the gallery pickers, the number wheels
 * inside the height, birth-date and temp dialogs, the frame animation view, the drag-to-dismiss
 * hauler, the local phone table, server error parsing and the formatting helpers. Most tests build
 * a bare FragmentActivity with host(), show a dialog or start a picker on it, drive it with
 * synthetic touch events or fake activity results, and idle the main looper before asserting. Two
 * private helpers carry the shared steps: answerPicker checks the request a picker started and
 * feeds a result back, and drag turns a wheel by a whole number of rows without leaving it any
 * speed.
 */
package com.zalredex.christianlove

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.obvozo.hauler.DragDirection
import com.obvozo.hauler.HaulerView
import com.obvozo.hauler.setOnDragDismissedListener
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.db.DbHelper
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.network.data.base.Error
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.dialog.BirthDialog
import com.zalredex.christianlove.screen.dialog.TallDialog
import com.zalredex.christianlove.screen.dialog.TempDialog
import com.zalredex.christianlove.screen.view.EstickerNumberPicker
import com.zalredex.christianlove.screen.view.FrameAnimationView
import com.zalredex.christianlove.utils.formatNotifyDate
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.getGender
import com.zalredex.christianlove.utils.getImage
import com.zalredex.christianlove.utils.getImages
import com.zalredex.christianlove.utils.getVideo
import com.zalredex.christianlove.utils.isSender
import com.zalredex.christianlove.utils.numberFormat
import com.zalredex.christianlove.utils.showSimpleDialog
import java.util.Calendar
import java.util.GregorianCalendar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response

/** Jobs 27 to 30: the pickers, number pickers and small dialogs, the hauler and the local rules. */
class LibraryTest : AppTest() {

    /**
     * Each call builds a fresh activity through setup(), so no test sees another test's fragments
     * or started activities.
     */
    private fun host() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Distinct content URIs keyed by n let the multi-pick test compare exact lists; nothing here
     * resolves them.
     */
    private fun image(n: Int) = Uri.parse("content://media/external/images/media/$n")

    /** The picker the app started, answered as the gallery would. */
    private fun FragmentActivity.answerPicker(type: String, multiple: Boolean, result: Intent) {
        // The picker checks the camera permission before it starts its activity, so the request
        // may not be queued yet; polling waits for it instead of reading it at once.
        waitUntil { shadowOf(this).peekNextStartedActivityForResult() != null }
        // Reading nextStartedActivityForResult removes the queued entry, so the next picker call
        // in the same test sees only its own request.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals(type, request.type)
        // The default is the opposite of the expected flag, so a missing extra fails the check
        // whether one image or many are expected.
        assertEquals(multiple, request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, !multiple))
        // receiveResult delivers the result to whatever started this request; idling the main
        // looper afterwards lets the picker pass its value on to the test observer.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickersAnswerWithWhatWasPicked() {
        val activity = host()
        // test() subscribes at once, so the observer is already waiting when the fake result
        // arrives.
        val one = activity.getImage().test()
        activity.answerPicker("image/*", false, Intent().setData(image(1)))
        one.assertValue(image(1))

        // At most five images come back; the picker says so.
        val many = activity.getImages().test()
        // The first item is image 1 and items 2 to 6 are added to it, six in all, one more than
        // the five the assertion expects back. The clip's label is empty; only its items are read.
        val six = ClipData.newRawUri("", image(1)).apply { (2..6).forEach { addItem(ClipData.Item(image(it))) } }
        activity.answerPicker("image/*", true, Intent().apply { clipData = six })
        // Only the first five come back, in the order they were picked; the sixth is dropped.
        many.assertValue((1..5).map { image(it) })
        assertEquals("이미지는 5장까지 업로드 가능합니다.", ShadowToast.getTextOfLatestToast())

        val video = Uri.parse("content://media/external/video/media/9")
        val clip = activity.getVideo().test()
        activity.answerPicker("video/*", false, Intent().setData(video))
        clip.assertValue(video)
    }

    @Test
    fun pickersFailWithoutCameraPermission() {
        // With the camera permission denied, getImage must fail rather than start any activity.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val activity = host()
        val denied = activity.getImage().test()
        shadowOf(Looper.getMainLooper()).idle()
        // The failure arrives as an error whose message is the asserted text, and no picker intent
        // is ever queued.
        denied.assertErrorMessage("onPermissionDenied")
        assertEquals(app.getString(R.string.str_permission_camera), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    /** Drags [picker] by [rows] rows (up is positive, as a finger pushing the wheel up) and lets go. */
    private fun drag(picker: View, rows: Int) {
        // One row is taken as a third of the picker's height, which assumes three visible rows.
        // With a height of 300, a row is 100 px, and rows = 2 moves the finger from y 500 up to y
        // 300.
        val row = picker.height / 3f
        val now = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
        send(MotionEvent.ACTION_DOWN, 500f)
        // A negative rows moves the finger down, which turns the wheel toward lower numbers, as
        // the call drag(picker, -100) relies on.
        send(MotionEvent.ACTION_MOVE, 500f - rows * row)
        // Holding still before letting go leaves no speed to coast on.
        send(MotionEvent.ACTION_MOVE, 500f - rows * row)
        send(MotionEvent.ACTION_UP, 500f - rows * row)
    }

    @Test
    fun tallDialogPicksWithinItsRange() {
        val activity = host()
        val picked = mutableListOf<String>()
        // Every reported value is recorded, so a done click shows as one more entry and a cancel
        // as none.
        val callBack = object : TallDialog.CallBack {
            override fun itemClick(data: String) { picked += data }
        }
        // -1 means no stored height; the wheel then starts at 160, as the next assertion checks.
        TallDialog(callBack, -1).show(activity.supportFragmentManager, "")
        var dialog = activity.waitForDialog<TallDialog>()
        var picker = dialog.requireView().findViewById<EstickerNumberPicker>(R.id.dialog_tall_picker)
        // drag derives its row size from the picker's height, so dragging before layout would move
        // by zero pixels.
        waitUntil { picker.height > 0 }
        assertEquals(160, picker.number)
        drag(picker, 2)
        // Two rows up from the starting 160 gives 162.
        assertEquals(162, picker.number)
        click(dialog.requireView().findViewById<View>(R.id.dialog_tall_done))
        // The pick is reported as a string, and only when done is pressed.
        assertEquals(listOf("162"), picked)
        assertFalse(dialog.isAdded)

        // A stored height starts the wheel there; it stops at the lowest height.
        TallDialog(callBack, 175).show(activity.supportFragmentManager, "")
        dialog = activity.waitForDialog()
        picker = dialog.requireView().findViewById(R.id.dialog_tall_picker)
        waitUntil { picker.height > 0 }
        assertEquals(175, picker.number)
        // A hundred rows down from 175 would reach 75; stopping at 130 shows the wheel stops at
        // its lowest height rather than wrapping.
        drag(picker, -100)
        assertEquals(130, picker.number)
        click(dialog.requireView().findViewById<View>(R.id.dialog_tall_cancel))
        // Cancel reports nothing, so the list still holds only the first pick.
        assertEquals(listOf("162"), picked)
    }

    @Test
    fun aNewTouchStopsTheCoastingWheel() {
        val activity = host()
        TallDialog(object : TallDialog.CallBack {
            override fun itemClick(data: String) {}
        }, -1).show(activity.supportFragmentManager, "")
        val picker = activity.waitForDialog<TallDialog>().requireView().findViewById<EstickerNumberPicker>(R.id.dialog_tall_picker)
        waitUntil { picker.height > 0 }
        val picks = mutableListOf<Int>()
        // The listener is attached before the flick, so any entry in picks could only come from
        // the coasting wheel settling.
        picker.setOnNumberPickListener(object : EstickerNumberPicker.OnNumberPickListener {
            override fun onNumberPick(num: Int) { picks += num }
        })
        val now = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
        // A flick sets the wheel coasting; the finger that touches it again holds it there.
        send(MotionEvent.ACTION_DOWN, 500f)
        // A single 20 px move with no still move before release, unlike drag, leaves the wheel
        // speed to coast on.
        send(MotionEvent.ACTION_MOVE, 480f)
        send(MotionEvent.ACTION_UP, 480f)
        // This down lands while the wheel is still coasting, and no UP ever follows it.
        send(MotionEvent.ACTION_DOWN, 480f)
        // A real sleep before idling lets the time-based scrolling advance; held is read only
        // after that.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        val held = picker.number
        // About a second of 16 ms frames: with the finger still down, the number must not change
        // and no pick may be reported.
        repeat(60) { Thread.sleep(16); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(held, picker.number)
        assertEquals(emptyList<Int>(), picks)
    }

    @Test
    fun simpleDialogClosesThroughItsButtons() {
        val activity = host()
        val pressed = mutableListOf<String>()
        // The two lambdas are the confirm and cancel actions; each records its own label.
        activity.showSimpleDialog("알림", "내용", { _, _ -> pressed += "ok" }, { _, _ -> pressed += "cancel" })
        // The dialog is fetched as the latest dialog shown, then cast so its buttons can be
        // reached.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancel"), pressed)
        // The negative button both runs the cancel action and closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun birthDialogKeepsDaysWithinTheMonth() {
        val activity = host()
        var picked: List<Int>? = null
        BirthDialog(object : BirthDialog.CallBack {
            override fun onDatePick(year: Int, month: Int, day: Int) { picked = listOf(year, month, day) }
        }).show(activity.supportFragmentManager, "")
        val dialog = activity.waitForDialog<BirthDialog>()
        fun picker(id: Int) = dialog.requireView().findViewById<EstickerNumberPicker>(id)
        waitUntil { picker(R.id.day).height > 0 }
        // The year wheel starts nineteen years before the device's current year.
        val year = Calendar.getInstance()[Calendar.YEAR] - 19
        assertEquals(year, picker(R.id.year).number)
        // January is shown as the zero-padded label "01".
        assertEquals("01", picker(R.id.month).getText(1))

        // February of that year, then one day back from the 1st wraps to its last day.
        drag(picker(R.id.month), 1)
        // Gregorian leap rule; && binds tighter than ||, so it reads "divisible by 400, or by 4
        // but not by 100": 2000 gives 29, 1900 gives 28.
        val february = if (year % 400 == 0 || year % 100 != 0 && year % 4 == 0) 29 else 28
        // The day wheel's maximum follows the month asynchronously, so the test waits until it
        // matches February.
        waitUntil { picker(R.id.day).max == february }
        // One row down from day 1 wraps to the month's last day instead of stopping.
        drag(picker(R.id.day), -1)
        assertEquals(february, picker(R.id.day).number)
        // One month back from January wraps to December.
        drag(picker(R.id.month), -2)
        waitUntil { picker(R.id.day).max == 31 }
        click(dialog.requireView().findViewById<View>(R.id.dialog_birth_ok))
        // The year is unchanged, the month is 12, and the day stays at February's last day, since
        // 28 or 29 is within December's 31.
        assertEquals(listOf(year, 12, february), picked)
    }

    @Test
    fun tempDialogReportsOnlyOnDone() {
        val activity = host()
        val said = mutableListOf<String>()
        val callBack = object : TempDialog.CallBack {
            override fun itemClick(data: String) { said += data }
        }
        TempDialog(callBack).show(activity.supportFragmentManager, "")
        // Cancel closes the dialog without reporting anything.
        click(activity.waitForDialog<TempDialog>().requireView().findViewById<View>(R.id.dialog_temp_cancel))
        assertTrue(said.isEmpty() && activity.dialogs().isEmpty())
        TempDialog(callBack).show(activity.supportFragmentManager, "")
        click(activity.waitForDialog<TempDialog>().requireView().findViewById<View>(R.id.dialog_temp_done))
        // Done reports this fixed message as the data string, and the dialog closes.
        assertEquals(listOf("인증번호가 맞지 않습니다. 인증번호를 알고 계신분만 입장이 가능합니다."), said)
        assertTrue(activity.dialogs().isEmpty())
    }

    @Test
    fun frameAnimationPlaysDrawablesNamedByFormatAndIndex() {
        val activity = host()
        // No layout of the app uses the view; the store icons ic_store_2..4 follow its naming.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.format, "ic_store_")
            .addAttribute(R.attr.from, "2")
            .addAttribute(R.attr.to, "4")
            .addAttribute(R.attr.speed, "1")
            .build()
        val view = FrameAnimationView(activity, attrs)
        activity.setContentView(view)
        // frames holds one resource id per index from `from` to `to` inclusive: 2, 3 and 4 give
        // three ids.
        assertEquals(listOf(R.drawable.ic_store_2, R.drawable.ic_store_3, R.drawable.ic_store_4), view.frames.toList())
        // createdFromResId tells which drawable resource the view is showing at the moment.
        fun shown() = shadowOf(view.drawable).createdFromResId
        // Before start is called, the first frame is already shown.
        assertEquals(R.drawable.ic_store_2, shown())

        view.start()
        assertTrue(view.isPlaying)
        waitUntil { shown() == R.drawable.ic_store_4 }
        // The last frame ends the playback, so it plays again.
        waitUntil { !view.isPlaying }
        // Playback can be started again after it has ended.
        view.start()
        assertTrue(view.isPlaying)
        waitUntil { !view.isPlaying }

        // Indexes are zero-padded to the digits asked for; a name with no drawable gives no frame.
        view.set("ic_store_", 3, 5, 1)
        // With one digit, indexes 3 to 5 name ic_store_3, ic_store_4 and ic_store_5; the last has
        // no drawable, so its id is 0.
        assertEquals(listOf(R.drawable.ic_store_3, R.drawable.ic_store_4, 0), view.frames.toList())
        // Two digits pad index 2 to ic_store_02, which has no drawable, so the only frame id is 0.
        view.set("ic_store_", 2, 2, 2)
        assertEquals(listOf(0), view.frames.toList())
    }

    @Test
    fun haulerDismissesPastItsDistanceAndFadesTheStatusBar() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fully opaque color gives the fade a known starting alpha of 255.
        activity.window.statusBarColor = 0xFF3366CC.toInt()
        // The hauler gets a child view to drag.
        val hauler = HaulerView(activity).apply { addView(View(activity)) }
        activity.setContentView(hauler)
        val dismissed = mutableListOf<DragDirection>()
        hauler.setOnDragDismissedListener { dismissed += it }
        // Offsets are computed from the view's own dismiss distance, so the test holds whatever
        // that value is.
        val distance = hauler.dragDismissDistance
        val now = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = hauler.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50f, y, 0))

        // Half way: the content follows, damped, and the status bar is half faded; let go, it comes back.
        send(MotionEvent.ACTION_DOWN, 200f)
        send(MotionEvent.ACTION_MOVE, 200f + distance / 2)
        assertTrue(hauler.translationY > 0 && hauler.translationY < distance / 2)
        // Half the distance fades alpha to half of 255, which is 127.5 truncated to 127.
        assertEquals(127, Color.alpha(activity.window.statusBarColor))
        send(MotionEvent.ACTION_UP, 200f + distance / 2)
        // Letting go short of the distance restores full alpha and reports no dismissal.
        assertEquals(255, Color.alpha(activity.window.statusBarColor))
        assertTrue(dismissed.isEmpty())

        // Past the distance upward, then downward.
        send(MotionEvent.ACTION_DOWN, 300f)
        // Ten pixels past the distance, upward.
        send(MotionEvent.ACTION_MOVE, 300f - distance - 10)
        send(MotionEvent.ACTION_UP, 300f - distance - 10)
        assertEquals(listOf(DragDirection.UP), dismissed)
        // After a dismissal the window background turns transparent and the navigation bar's alpha
        // drops to 0.
        assertEquals(Color.TRANSPARENT, (activity.window.decorView.background as ColorDrawable).color)
        assertEquals(0, Color.alpha(activity.window.navigationBarColor))
        send(MotionEvent.ACTION_DOWN, 100f)
        send(MotionEvent.ACTION_MOVE, 100f + distance + 10)
        send(MotionEvent.ACTION_UP, 100f + distance + 10)
        // The listener fires once per dismissal, so the second drag appends DOWN.
        assertEquals(listOf(DragDirection.UP, DragDirection.DOWN), dismissed)
    }

    @Test
    fun friendTableStoresPhonesUntilAnUpgrade() {
        val helper = DbHelper(app)
        // One phone row is written into the ChristianLove table.
        helper.writableDatabase.insert("ChristianLove", null, ContentValues().apply { put("phone", "010-1111-2222") })
        fun phones() = helper.readableDatabase.query("ChristianLove", arrayOf("phone"), null, null, null, null, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("010-1111-2222"), phones())
        // Calling onUpgrade directly, from version 1 to 2, empties the table.
        helper.onUpgrade(helper.writableDatabase, 1, 2)
        assertEquals(emptyList<String>(), phones())
    }

    @Test
    fun serverErrorsReadAsTheirMessage() {
        // Logging in with an unknown email is refused by the test server; blockingGet throws an
        // HttpException, which runCatching captures.
        val refused = runCatching { christianloveApi.login(hashMapOf("email" to "nobody@test.kr", "password" to "x")).blockingGet() }
        // getError reads the error body into its code and message.
        assertEquals(Error("NotFound", "가입되지 않은 이메일입니다."), getError(refused.exceptionOrNull() as HttpException))
        // A server that answers with no body gets the general retry message.
        val empty = HttpException(Response.error<Any>(502, "".toResponseBody("text/html".toMediaType())))
        assertEquals(Error("", "잠시후 다시 시도해주세요"), getError(empty))
        // So does one whose body is not an error object, such as a gateway's page.
        val page = HttpException(Response.error<Any>(502, "<html>Bad Gateway</html>".toResponseBody("text/html".toMediaType())))
        assertEquals(Error("", "잠시후 다시 시도해주세요"), getError(page))
    }

    @Test
    fun genderSenderAndFormats() {
        // The gender to meet is the other one.
        assertEquals(listOf("1", "0"), listOf(getGender(0), getGender(1)))

        // isSender compares the chat's first user with the signed-in member, so the member's id 3
        // in that slot makes it true.
        UserData.member = User(id = 3)
        assertTrue(isSender(Chat(User(id = 3), User(id = 4), null, false)))
        assertFalse(isSender(Chat(User(id = 4), User(id = 3), null, false)))

        assertEquals("1,234,567", 1234567.numberFormat())
        assertEquals("12,345,678,901", 12345678901L.numberFormat())
        // Doubles are printed with two decimals and grouping commas.
        assertEquals("1,234.50", 1234.5.numberFormat())
        // The date prints as a four-digit year, then a two-digit month and day, joined by slashes;
        // a time of 23:59 does not change the day.
        assertEquals("2024/02/09", GregorianCalendar(2024, Calendar.FEBRUARY, 9, 23, 59).time.formatNotifyDate())
    }
}
