/*
 * Gives PopupWindowPresenter helpers for binding views and wiring clicks. The binders pass the
 * core bindView and bindRWView a lambda that returns the presenter's view, or throws
 * IllegalStateException if the view is null.
 */
package com.dorvaza.commonsdk.arch

import android.view.View
import androidx.annotation.MainThread
import com.dorvaza.commonsdk.arch.pw.PopupWindowPresenter
import com.dorvaza.commonsdk.core.view.ReadOnlyView
import com.dorvaza.commonsdk.core.view.ReadWriteView
import com.dorvaza.commonsdk.core.view.bindView
import com.dorvaza.commonsdk.core.view.bindRWView

@MainThread
fun <T : View> PopupWindowPresenter<*>.bindView(id: Int): ReadOnlyView<T> {
    return bindView({
        view ?: error("PopupWindowPresenter view is null")
    }, id)
}

@MainThread
fun <T : View> PopupWindowPresenter<*>.bindRWView(id: Int): ReadWriteView<T> {
    return bindRWView({
        view ?: error("PopupWindowPresenter view is null")
    }, id)
}

inline fun PopupWindowPresenter<*>.setOnClickListener(
    listener: View.OnClickListener,
    vararg ids: Int
) {
    for (id in ids) {
        // requireNotNull throws if view is null; an unknown id makes findViewById return null, so
        // setOnClickListener then throws a NullPointerException.
        requireNotNull(view).findViewById<View>(id).setOnClickListener(listener)
    }
}
