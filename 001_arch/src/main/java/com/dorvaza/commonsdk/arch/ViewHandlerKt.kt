/*
 * Gives ViewHandler the same helpers as the presenter ones, except that the core binders also
 * receive a lambda returning the handler's lifecycle. This sits beside the view lambda, which
 * throws IllegalStateException when view is null.
 */
package com.dorvaza.commonsdk.arch

import android.view.View
import androidx.annotation.MainThread
import com.dorvaza.commonsdk.arch.vh.ViewHandler
import com.dorvaza.commonsdk.core.view.ReadOnlyView
import com.dorvaza.commonsdk.core.view.ReadWriteView
import com.dorvaza.commonsdk.core.view.bindView
import com.dorvaza.commonsdk.core.view.bindRWView

@MainThread
fun <T : View> ViewHandler<*>.bindView(id: Int): ReadOnlyView<T> {
    return bindView({
        view ?: error("ViewHandler view is null")
    }, id, {
        lifecycle
    })
}

@MainThread
fun <T : View> ViewHandler<*>.bindRWView(id: Int): ReadWriteView<T> {
    return bindRWView({
        view ?: error("ViewHandler view is null")
    }, id, {
        lifecycle
    })
}

inline fun ViewHandler<*>.setOnClickListener(
    listener: View.OnClickListener,
    vararg ids: Int
) {
    for (id in ids) {
        // Each id is looked up afresh, and the first unknown id or null view throws, leaving
        // earlier ids already wired.
        requireNotNull(view).findViewById<View>(id).setOnClickListener(listener)
    }
}
