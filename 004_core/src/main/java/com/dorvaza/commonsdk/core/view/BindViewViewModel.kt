package com.dorvaza.commonsdk.core.view

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

/**
 * Holds the delegates registered on it and clears their cached views on ON_DESTROY.
 */
@RestrictTo(LIBRARY_GROUP)
internal class BindViewViewModel : ViewModel(), LifecycleEventObserver {

    // Kept by delegate, not by view id, so delegates that share an id are all unbound.
    private val mBindViews = LinkedHashSet<BindableView>()
    private var mHasAddObserver = false

    internal fun addView(id: Int, bindableView: BindableView) {
        mBindViews.add(bindableView)
    }

    internal fun addObserver(lifecycle: Lifecycle) {
        if (!mHasAddObserver) {
            lifecycle.addObserver(this)
            mHasAddObserver = true
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        //避免强引用，执行清空缓存的操作
        if (event == Lifecycle.Event.ON_DESTROY) {
            for (bindableView in mBindViews) {
                bindableView.onUnbind()
            }
            // Reset so a later addObserver call can register again.
            mHasAddObserver = false
            mBindViews.clear()
        }
    }
}
