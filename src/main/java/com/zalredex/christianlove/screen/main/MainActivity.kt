/*
 * Runs the main screen, which has five bottom tabs. onCreate registers the activity in UserData,
 * starts a MainPresenter that subscribes to the tab click streams and sends the stored push token,
 * then opens HOME. moveFragment keeps one fragment visible in main_fragment_view: it hides all the
 * others, then shows or adds the chosen one and runs an optional action. On each resume, a push
 * payload saved in shared preferences is shown once as a dialog. A result for request 999 switches
 * to the store and passes a store type to it.
 */
package com.zalredex.christianlove.screen.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.chatlist.ChatListFragment
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.hub.ChristianDialogHub
import com.zalredex.christianlove.screen.home.HomeFragment
import com.zalredex.christianlove.screen.news.NewsFragment
import com.zalredex.christianlove.screen.seeting.SettingContract
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.store.StoreContract
import com.zalredex.christianlove.screen.store.StoreFragment
import com.zalredex.christianlove.utils.USER_DIALOG
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable

class MainActivity : BaseActivity(), MainContract.View {

    /**
     * Home, store and setting fragments are created once per activity and reused on each tab
     * switch. The message and grid tabs get a new fragment every time.
     */
    val homeFragment = HomeFragment.newInstance()
    private val settingFragment = SettingFragment.newInstance()
    val storeFragment = StoreFragment.newInstance()

    companion object {
        private var instance: MainActivity? = null

        fun newInstance(): MainActivity {
            if (instance == null) {
                instance = MainActivity()
            }
            return instance!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // UserData.mainActivity points here until onDestroy clears it.
        UserData.mainActivity = this
        // A missing token becomes an empty string, which is still passed to the presenter.
        val fcmToken = sharedPreferences(this).getString("push_token", "") ?: ""
        MainPresenter(this).apply {
            start()
            updateFcmToken(fcmToken)
        }
        moveFragment(MainContract.View.Type.HOME)
    }

    /**
     * Each getter looks up the view and builds a new throttled stream. The presenter reads each
     * one once, in viewEvent.
     */
    override val homeClick: Observable<Unit> get() = findViewById<AppCompatImageView>(R.id.main_bottom_home).throttleClicks()
    override val storeClick: Observable<Unit> get() = findViewById<AppCompatImageView>(R.id.main_bottom_store).throttleClicks()
    override val messageClick: Observable<Unit> get() = findViewById<AppCompatImageView>(R.id.main_bottom_message).throttleClicks()
    override val gridClick: Observable<Unit> get() = findViewById<AppCompatImageView>(R.id.main_bottom_grid).throttleClicks()
    override val settingClick: Observable<Unit> get() = findViewById<AppCompatImageView>(R.id.main_bottom_setting).throttleClicks()

    override fun onResume() {
        super.onResume()
        pushDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        UserData.mainActivity = null
    }

    override fun moveFragment(type: MainContract.View.Type, action: () -> Unit) {
        // A member whose approval is denied cannot open the store. The dialog is shown, the tab
        // selection stays as it was, and action is not run. A null member passes this check.
        if (type == MainContract.View.Type.STORE && UserData.member?.isApproveDenied == true) {
            MessageDialog("프로필 승인 후 스토어를 이용하실 수 있습니다.").show(supportFragmentManager, "")
            return
        }

        // Exactly one bottom icon ends up selected: the one matching type.
        findViewById<AppCompatImageView>(R.id.main_bottom_home).isSelected = type == MainContract.View.Type.HOME
        findViewById<AppCompatImageView>(R.id.main_bottom_store).isSelected = type == MainContract.View.Type.STORE
        findViewById<AppCompatImageView>(R.id.main_bottom_message).isSelected = type == MainContract.View.Type.MESSAGE
        findViewById<AppCompatImageView>(R.id.main_bottom_grid).isSelected = type == MainContract.View.Type.GRID
        findViewById<AppCompatImageView>(R.id.main_bottom_setting).isSelected = type == MainContract.View.Type.SETTING

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = when(type) {
            MainContract.View.Type.HOME -> homeFragment
            MainContract.View.Type.STORE -> storeFragment
            MainContract.View.Type.MESSAGE -> NewsFragment.newInstance()
            MainContract.View.Type.GRID -> ChatListFragment.newInstance()
            MainContract.View.Type.SETTING -> settingFragment
        }

        //프래그먼트 전환
        var hasFragment = false
        // hasFragment turns true only if the target is already in the manager. Every other
        // fragment is hidden in the same transaction.
        supportFragmentManager.fragments.forEach {
            if(fragment == it) {
                hasFragment = true
            } else {
                fragmentTransaction.hide(it)
            }
        }

        // A fragment that is already added gets settingResume before it is shown. Otherwise it is
        // added to the container.
        if (hasFragment && fragment.isAdded) {
            fragment.settingResume()
            fragmentTransaction.show(fragment)
        } else {
            fragmentTransaction.add(R.id.main_fragment_view, fragment)
        }

        fragmentTransaction.commitAllowingStateLoss()
        // action runs right after the commit is scheduled, not after the transaction has executed.
        action()
    }

    private fun pushDialog() {
        val sharedPreferences = sharedPreferences(this)
        val lastPushMessage = sharedPreferences.getString("lastPushMessage", "")
        if(lastPushMessage.isNullOrEmpty()) {
            return
        }

        // The payload must be a flat JSON object of string values, and keys such as "user.id" are
        // literal names. For example, "user.id":"42" gives id 42, and a missing or non-numeric id
        // gives -1.
        val responseData : Map<String, String> = Gson().fromJson(lastPushMessage, object : TypeToken<Map<String, String>>() {}.type)
        val type = responseData["type"]
        val message = responseData["message"]

        val dialogHub = ChristianDialogHub()

        // Other-user data is attached only for types listed in USER_DIALOG. The photo is trimmed
        // of spaces and control characters at both ends, and a missing photo becomes "".
        if(USER_DIALOG.contains(type)) {
            dialogHub.setOtherUser(ChristianDialogHub.DialogUserData(
                responseData["user.id"]?.toLongOrNull() ?: -1,
                responseData["user.nickname"].toString(),
                if(responseData.containsKey("user.photo")) responseData["user.photo"].toString().trim { it <= ' ' } else ""
            ))
        }

        dialogHub.showDialog(type.toString(), message.toString())
        // The key is removed after the dialog is shown, so each saved message appears only once.
        sharedPreferences(this).edit().apply {
            remove("lastPushMessage")
            apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data must carry "storeType" as a serialized StoreContract.View.Type. clickEvent runs as
        // the move action, so it is skipped when the store is blocked.
        if(requestCode == 999 && resultCode == Activity.RESULT_OK) {
            moveFragment(MainContract.View.Type.STORE) {
                storeFragment.clickEvent(data!!.getSerializableExtra("storeType") as StoreContract.View.Type)
            }
        }
    }

    /**
     * Only records the requested type on the setting fragment and does not switch tabs.
     */
    fun changeSettingView(type: SettingContract.View.Type) {
        settingFragment.newType = type
    }

    /**
     * The back press goes to every visible fragment, and each one must be a BaseFragment. super is
     * not called, so the activity does not finish on its own here.
     */
    override fun onBackPressed() {
        supportFragmentManager.fragments.forEach {
            if(it.isVisible) {
                (it as BaseFragment).onBackPressed()
            }
        }
    }
}
