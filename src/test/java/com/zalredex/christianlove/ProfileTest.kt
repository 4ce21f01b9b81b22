/*
 * Drives the profile screen reached from the settings menu, as a member would use it. openProfile
 * opens the profile fragment and pageOf waits for one of its child pages. The tests then click
 * photo slots and field pickers. Each photo upload goes through pickAndCrop, which answers the
 * gallery pick first and the crop second, so the app handles both results in its own order. After
 * each action the tests press the message dialogs through messages. They then compare the member
 * record the server returns with UserData and the views on screen.
 */
package com.zalredex.christianlove

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.TallDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.home.HomeFragment
import com.zalredex.christianlove.screen.seeting.profile.ProfileRegisterFragment
import com.zalredex.christianlove.screen.seeting.profile.photo.PhotoFragment
import com.zalredex.christianlove.screen.seeting.profile.register.RegisterFragment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.Account

/** Jobs 19 and 20: profile photos and profile info, from Settings > profile. */
class ProfileTest : SettingsPageTest() {

    /**
     * Returns the activity as well as the page, because the picker dialogs, the message dialogs
     * and the activity results for photo picks all belong to MainActivity, not to the fragment.
     */
    private fun openProfile(account: Account): Pair<MainActivity, ProfileRegisterFragment> {
        val main = openSettings(account)
        return main to main.openRow(R.id.setting_main_profile)
    }

    /**
     * Waits until a child of type T has a view, then requires exactly one such child. single()
     * throws if the child fragment manager holds none or two.
     */
    private inline fun <reified T : Fragment> ProfileRegisterFragment.pageOf(): T {
        waitUntil { childFragmentManager.fragments.any { it is T && it.view != null } }
        return childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** A photo as the gallery would hold it. */
    private fun photo(name: String, color: Color): Uri {
        // Each call writes an 800x600 JPEG of one solid colour into the app cache under name,
        // overwriting any file of that name. It returns a file Uri, the form a gallery pick result
        // carries back.
        val file = File(app.cacheDir, name)
        val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 800, 600) }
        ImageIO.write(image, "jpg", file)
        return Uri.fromFile(file)
    }

    /** Answers the gallery pick the app started with [image], then runs the crop it asks for and answers that. */
    private fun pickAndCrop(main: MainActivity, image: Uri) {
        // The pick and the crop are two separate activity-for-result starts, so each one is
        // awaited and taken in turn. peek leaves the intent queued, and reading
        // nextStartedActivityForResult afterwards removes it.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        // The app must ask for a pick from external images. A different action or data Uri fails
        // here before anything is answered.
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        // Answering the pick with RESULT_OK and the image Uri is what leads the app to start the
        // crop awaited next.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        // The crop activity is built from the app's own intent. The result it holds once created
        // is checked for RESULT_OK, then relayed unchanged, so the app receives the cropped output
        // as CropImageActivity produced it.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).create().get()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(main).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    /** Picks [item] in the list dialog titled [title] and returns the items it offered. */
    private fun MainActivity.choose(title: String, item: String): List<String> {
        // Re-evaluated on every call because the dialog and its rows may not exist yet. lastOrNull
        // takes the newest dialog with that title, since the pickers open one after another.
        fun list() = dialogs().lastOrNull { it.requireView().findViewById<TextView>(R.id.dialog_select_title)?.text?.toString() == title }
            ?.requireView()?.findViewById<RecyclerView>(R.id.dialog_select_recycler)
        // childCount counts only laid-out rows, so this waits for the first bound row. Rows that
        // are not laid out are neither seen nor returned.
        waitUntil { (list()?.childCount ?: 0) > 0 }
        // Row views are captured before the click, which may dismiss the dialog. Their texts form
        // the menu that callers compare with what they expect.
        val rows = (0 until list()!!.childCount).map { list()!!.getChildAt(it).findViewById<TextView>(R.id.item_select_title) }
        click(rows.first { it.text.toString() == item })
        return rows.map { it.text.toString() }
    }

    /** Waits for [count] message dialogs, presses each and returns their texts. */
    private fun MainActivity.messages(count: Int): Set<String> {
        // Waits for exactly count message dialogs, so an extra or a missing one keeps it waiting
        // instead of passing. A set makes the order of two messages shown together irrelevant.
        waitUntil { dialogs().filterIsInstance<MessageDialog>().size == count }
        return dialogs().filterIsInstance<MessageDialog>().map { dialog ->
            dialog.message.also { click(dialog.requireView().findViewById<View>(R.id.dialog_message_btn)) }
        }.toSet()
    }

    /**
     * The server's photos array in server order. The swap check below shows that setting a main
     * photo moves it to the front.
     */
    private fun photos(account: Account) = serverMember(account)["photos"].asJsonArray.map { it.asString }

    /**
     * Starts from an empty profile. The first upload also becomes the main photo, which is why two
     * messages are expected for it.
     */
    @Test
    fun uploadSetMainAndDeletePhotos() {
        val account = member("민수", approved = false)
        val (main, profile) = openProfile(account)
        val page = profile.pageOf<PhotoFragment>()

        // The first photo: picked, cropped, uploaded and made the main one.
        click(page.view(R.id.register_photo_upload))
        assertEquals(listOf("사진 등록"), main.choose("사진선택", "사진 등록"))
        pickAndCrop(main, photo("first.jpg", Color.RED))
        assertEquals(
            setOf("선택하신 프로필 사진이 등록 완료되었습니다.", "선택하신 프로필 사진을 대표 사진으로 변경 완료되었습니다."),
            main.messages(2)
        )
        assertEquals(1, photos(account).size)
        // A hidden heart and a hidden main placeholder show that the slot is filled. The heart of
        // slot 2 shows again once that slot is emptied.
        assertFalse(page.view(R.id.register_sub_img1_heart).isShown)
        assertFalse(page.view(R.id.register_main_img_temp).isShown)
        // After the upload the server marks the member as waiting for approval.
        assertTrue(serverMember(account)["isApprovalWaiting"].asBoolean)

        // A second photo in slot 2.
        click(page.view(R.id.register_sub_img2))
        assertEquals(listOf("사진 등록"), main.choose("사진선택", "사진 등록"))
        pickAndCrop(main, photo("second.jpg", Color.BLUE))
        assertEquals(setOf("선택하신 프로필 사진이 등록 완료되었습니다."), main.messages(1))
        // Keeps the first two entries in server order: the first upload, then the second. They are
        // compared again after the swap.
        val (first, second) = photos(account)
        assertFalse(page.view(R.id.register_sub_img2_heart).isShown)

        // Slot 2 becomes the main photo.
        Thread.sleep(750)
        click(page.view(R.id.register_sub_img2))
        // A filled slot that is not the only photo offers three actions. The earlier empty slots
        // offered only the upload.
        assertEquals(listOf("사진 등록", "대표 사진으로 설정", "사진 삭제"), main.choose("사진선택", "대표 사진으로 설정"))
        assertEquals(setOf("선택하신 프로필 사진을 대표 사진으로 변경 완료되었습니다."), main.messages(1))
        assertEquals(listOf(second, first), photos(account))
        // The new main photo is also the one UserData caches for the member.
        assertEquals(second, UserData.member!!.photo)

        // And the photo now in slot 2 is deleted.
        Thread.sleep(750)
        click(page.view(R.id.register_sub_img2))
        main.choose("사진선택", "사진 삭제")
        assertEquals(setOf("프로필 사진이 삭제되었습니다."), main.messages(1))
        assertEquals(listOf(second), photos(account))
        // The heart shows again: slot 2 is empty after the deletion, and one photo remains on the
        // server.
        assertTrue(page.view(R.id.register_sub_img2_heart).isShown)

        // The home waiting page shows the photo in place of its empty frame.
        main.click(R.id.main_bottom_home)
        // With a photo on the server, the home waiting page shows the image view and hides its
        // empty frame.
        await(main, R.id.waiting_img)
        assertFalse(main.findViewById<View>(R.id.waiting_frame).isShown)
    }

    /**
     * With a single photo, slot 1 offers only a new pick. That pick replaces the photo: the count
     * stays one while the stored value changes.
     */
    @Test
    fun pickingForAFilledSlotReplacesItsPhoto() {
        val account = member("민수")
        val (main, profile) = openProfile(account)
        val page = profile.pageOf<PhotoFragment>()
        click(page.view(R.id.register_photo_upload))
        main.choose("사진선택", "사진 등록")
        pickAndCrop(main, photo("first.jpg", Color.RED))
        // Both upload messages are pressed here, so the later messages(1) sees only the
        // replacement message.
        main.messages(2)
        val before = photos(account)

        // With one photo, slot 1 offers only a new pick, which replaces it.
        click(page.view(R.id.register_sub_img1))
        assertEquals(listOf("사진 등록"), main.choose("사진선택", "사진 등록"))
        pickAndCrop(main, photo("other.jpg", Color.GREEN))
        assertEquals(setOf("사진이 변경되었습니다."), main.messages(1))
        assertEquals(1, photos(account).size)
        assertTrue(photos(account) != before)
    }

    @Test
    fun profileInfoIsSavedThroughThePickers() {
        val account = member("민수")
        val (main, profile) = openProfile(account)
        // Tab 1 holds the info page. settle lets the tab switch run and the page get its view
        // before pageOf looks for it.
        click((profile.view(R.id.profile_tab) as TabLayout).tab(1))
        settle()
        val page = profile.pageOf<RegisterFragment>()
        // The area already holds a value before any pick, which is why the picker chain below
        // starts with it.
        assertEquals("서울", page.text(R.id.register_area_txt))

        (page.view(R.id.register_church_edit) as AppCompatEditText).setText("사랑의교회")
        click(page.view(R.id.register_area_layout))
        // Each picker leads on to the next field still empty.
        main.choose(app.getString(R.string.str_area), "경기도")
        main.choose(app.getString(R.string.str_personality), "차분한")
        main.choose(app.getString(R.string.str_bloodtype), "O")
        // The height dialog has no list, so it is confirmed with its done button and keeps its
        // value. The check below expects that value as 160cm.
        val tall = main.waitForDialog<TallDialog>()
        click(tall.requireView().findViewById<View>(R.id.dialog_tall_done))
        main.choose(app.getString(R.string.str_smoking), "비흡연")
        main.choose(app.getString(R.string.str_drink), "가끔 마심")
        // The area change leads to exactly one message dialog. It is awaited and pressed after the
        // last picker.
        assertEquals(setOf("변경된 지역은 다음 매칭 시간인 내일 낮 12시에 적용되어 매칭됩니다."), main.messages(1))
        assertEquals(
            listOf("경기도", "차분한", "O", "160cm", "비흡연", "가끔 마심"),
            listOf(R.id.register_area_txt, R.id.register_personality_txt, R.id.register_blood_txt, R.id.register_tall_txt,
                R.id.register_smoking_txt, R.id.register_drinking_txt).map { page.text(it) }
        )

        click(page.view(R.id.register_btn))
        assertEquals(setOf("프로필 변경시 관리자 재 승인 후 라운지 서비스 이용 이 가능합니다."), main.messages(1))
        val saved = serverMember(account)
        assertEquals("사랑의교회", saved["attended"].asString)
        // The server stores each choice as a number. 경기도 is stored as location 2, the same value
        // sign-up stores for that area, and height is stored in centimetres.
        assertEquals(
            listOf(2, 2, 3, 160, 1, 2),
            listOf("location", "personality", "bloodtype", "height", "cigarette", "alcohol").map { saved[it].asInt }
        )
        assertTrue(saved["isApprovalWaiting"].asBoolean)
        // The member waits for approval again, on the home tab.
        assertTrue(UserData.member!!.isApprovalWaiting)
        // After saving, the app switches to the home tab; the test waits until a visible
        // HomeFragment appears.
        waitUntil { main.supportFragmentManager.fragments.any { it is HomeFragment && it.isVisible } }
    }

    /**
     * Save reports only the first missing field. The church comes first, then the personality,
     * because the area already has a value.
     */
    @Test
    fun profileInfoNamesTheFirstMissingField() {
        val account = member("민수")
        val (main, profile) = openProfile(account)
        click((profile.view(R.id.profile_tab) as TabLayout).tab(1))
        settle()
        val page = profile.pageOf<RegisterFragment>()
        val save = page.view(R.id.register_btn)
        click(save)
        assertEquals(setOf(app.getString(R.string.str_empty_church)), main.messages(1))
        (page.view(R.id.register_church_edit) as AppCompatEditText).setText("사랑의교회")
        Thread.sleep(750)
        click(save)
        // The area came from sign-up; the personality is the first one missing.
        assertEquals(setOf(app.getString(R.string.str_empty_personality)), main.messages(1))
        // attended is still null on the server, so neither rejected save reached it.
        assertTrue(serverMember(account)["attended"].isJsonNull)
    }
}
