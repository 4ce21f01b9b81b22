package com.zalredex.christianlove.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.extensions.LayoutContainer

/**
 * Subscriptions handed to bind live until the holder is bound again: bindData disposes them before
 * onDataBind subscribes anew, so a recycled row never keeps the previous row's clicks.
 */
abstract class BaseViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    private val disposables = CompositeDisposable()

    fun bindData(data: Any?) {
        // clear, unlike dispose, keeps the container usable, so later adds still take effect.
        disposables.clear()
        onDataBind(data)
    }

    abstract fun onDataBind(data: Any?)

    fun bind(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * Without the rename, this extension and bind(Disposable) would have the same JVM signature.
     */
    @JvmName("bindSelf")
    fun Disposable.bind() = bind(this)
}
