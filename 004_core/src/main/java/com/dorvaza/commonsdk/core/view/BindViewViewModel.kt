package com.dorvaza.commonsdk.core.view

import android.util.SparseArray
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

/**
 * Holds delegates keyed by view id and clears their cached views on ON_DESTROY.
 */
@RestrictTo(LIBRARY_GROUP)
internal class BindViewViewModel : ViewModel(), LifecycleEventObserver {

    private val mBindViews = SparseArray<BindableView>()
    private var mHasAddObserver = false

    internal fun addView(id: Int, bindableView: BindableView) {
        // A second delegate with the same id replaces the first, which then never gets onUnbind.
        mBindViews.put(id, bindableView)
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
            for (index in 0 until mBindViews.size()) {
                mBindViews.keyAt(index)
                val bindableView = mBindViews.valueAt(index)
                bindableView.onUnbind()
            }
            // Reset so a later addObserver call can register again.
            mHasAddObserver = false
            mBindViews.clear()
        }
    }
}
