/*
 * Keeps mutable app-wide state in one singleton: the visible activities, the signed-in user and a
 * flag. The messaging service checks currentActivity here.
 */
package com.zalredex.christianlove.data

import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.main.MainActivity

object UserData {
    var currentActivity: BaseActivity? = null
    var mainActivity: MainActivity? = null
    var member: User? = null
    var isCharm: Boolean = false
}
