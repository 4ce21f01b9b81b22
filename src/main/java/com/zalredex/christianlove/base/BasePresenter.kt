/*
 * The two entry points every presenter implements; either may be empty.
 */
package com.zalredex.christianlove.base

interface BasePresenter {
    fun start()
    fun viewEvent()
}
