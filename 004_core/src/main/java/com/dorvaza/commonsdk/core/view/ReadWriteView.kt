/*
 * Read-write counterpart of ReadOnlyView: it finds a view by id on first read, caches it and
 * registers with a BindViewViewModel (from the ViewModelProvider or a tag on the view) that calls
 * onUnbind on ON_DESTROY. Assignment replaces the cache directly.
 */
package com.dorvaza.commonsdk.core.view

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.dorvaza.commonsdk.core.ktx.R
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ReadWriteView<T : View>(
    private val viewProvider: () -> View,
    private val id: Int,
    private val lifecycleProvider: () -> Lifecycle?,
    private val viewModelProvider: () -> ViewModelProvider?
) : ReadWriteProperty<Any?, T>, BindableView {

    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // Registration happens only here, so it runs only on a read that finds the cache empty.
        if (value == null) {
            value = viewProvider().findViewById(id)
            val lifecycle = lifecycleProvider()
            val viewModelProvider = viewModelProvider()
            if (lifecycle != null) {
                if (viewModelProvider != null) {
                    //存在于ViewModel，跟随ViewModel的生命周期
                    val viewModel: BindViewViewModel =
                        viewModelProvider[BindViewViewModel::class.java]
                    viewModel.addView(id, this)
                    viewModel.addObserver(lifecycle)
                } else {
                    //存在于View，跟随View的生命周期
                    val view = viewProvider()
                    val tag = view.getTag(R.id.key_view_model)
                    if (tag == null) {
                        val viewModel = BindViewViewModel()
                        viewModel.addView(id, this)
                        viewModel.addObserver(lifecycle)
                        view.setTag(R.id.key_view_model, viewModel)
                    } else if (tag is BindViewViewModel) {
                        tag.addView(id, this)
                        tag.addObserver(lifecycle)
                    }
                }
            }
        }
        val value = value
        // Throws when findViewById returned null; the next read retries the lookup.
        if (value == null) {
            throw IllegalStateException("Can't find view with ID $id")
        } else {
            return value
        }
    }

    /**
     * Sets the cache without registering, so a view assigned before any read is not cleared on
     * ON_DESTROY. A later onUnbind still resets it, and the next read then looks it up again.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

    override fun onUnbind() {
        this.value = null
    }
}
