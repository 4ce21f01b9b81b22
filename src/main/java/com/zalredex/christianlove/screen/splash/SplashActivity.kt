/*
 * Decides where the app goes after launch, and stores the Firebase push token in shared
 * preferences along the way. On Android 13 and later it first asks for the notification permission
 * through TedPermission, and denial closes the screen. Once the permission is granted, or on older
 * versions straight away, an empty stored "Authorization" value leads to fail(). Otherwise
 * SplashPresenter fetches the profile and calls back success() or fail(). Both routes forward the
 * launch intent's extras to the next screen.
 */
package com.zalredex.christianlove.screen.splash

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.signin.SigninActivity
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.sharedPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import io.reactivex.Completable
import io.reactivex.functions.Action
import java.util.concurrent.TimeUnit

class SplashActivity: BaseActivity(), SplashContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The token request runs asynchronously alongside the routing below. A failed task returns
        // early, so any earlier "push_token" value is left as it was.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(object :
            OnCompleteListener<String> {
            override fun onComplete(it: Task<String>) {
                if (!it.isSuccessful) {
                    return
                }
                sharedPreferences(this@SplashActivity).edit().apply {
                    putString("push_token", it.result.toString())
                    apply()
                }
            }

        })


        // POST_NOTIFICATIONS must be granted at runtime only from TIRAMISU on, so older devices
        // skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TedPermission.with(this)
                .setPermissionListener(object : PermissionListener {
                override fun onPermissionGranted() {
                    // The "" default plus isNullOrEmpty sends both a missing key and a blank token
                    // to the sign-in path.
                    if (sharedPreferences(this@SplashActivity).getString("Authorization","").isNullOrEmpty()) {
                        fail()
                    } else {
                        // A new presenter is made for each check, and its request is bound to this
                        // activity's scopeProvider.
                        SplashPresenter(this@SplashActivity).getMyProfile()
                    }
                }
                override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                    finish()
                }
            })
                .setDeniedMessage("권한을 거부하면 이 서비스를 사용할 수 없습니다\n[설정] > [권한]에서 권한을 설정하십시오")
                .setPermissions(Manifest.permission.POST_NOTIFICATIONS)
                .check()
        } else {
            // This is the same routing as onPermissionGranted, for versions with no permission
            // prompt.
            if (sharedPreferences(this).getString("Authorization","").isNullOrEmpty()) {
                fail()
            } else {
                SplashPresenter(this).getMyProfile()
            }
        }
    }

    override fun success() {
        sharedPreferences(this).edit().apply {
            // This replaces the stored token with the one from the freshly fetched profile. If
            // UserData.member is null, null is written.
            putString("Authorization", UserData.member?.access_token)
            apply()
        }
        val intent = Intent(this, MainActivity::class.java)
        intent.apply {
            // Copying the launch extras lets MainActivity receive whatever data started this
            // screen.
            if (getIntent().extras != null) {
                putExtras(getIntent().extras!!)
            }
        }
        startActivity(intent)
        finish()
    }

    override fun fail() {
        // The 2-second timer keeps the splash visible before sign-in. Binding it to scopeProvider
        // ties its disposal to this activity's scope.
        Completable.timer(2, TimeUnit.SECONDS)
            .autoDisposable(scopeProvider)
            .subscribe(object : Action {
                override fun run() {
                    val intent = Intent(this@SplashActivity, SigninActivity::class.java)
                    intent.apply {
                        if (getIntent().extras != null) {
                            putExtras(getIntent().extras!!)
                        }
                    }
                    startActivity(intent)
                    finish()
                }
            })
    }
}
