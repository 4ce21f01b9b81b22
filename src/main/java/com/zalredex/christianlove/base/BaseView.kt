package com.zalredex.christianlove.base

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

/**
 * What every screen offers its presenter: the scope that ends its subscriptions when the screen is
 * destroyed (whenever they began), and the two dialogs for a server error and a plain message.
 */
interface BaseView<T> {
    val scopeProvider: AndroidLifecycleScopeProvider
    /**
     * Takes the server's message text, which the hub presenter reads from Error.data.
     */
    fun errorApiDialog(message: String)
    fun messageDialog(message: String)
}
