/*
 * Creates property delegates that find a view by id inside a root view, and attaches one click
 * listener to several views. The Activity and Fragment overloads supply lambdas for the root view,
 * the owner's lifecycle and a ViewModelProvider. The ViewModelProvider is built from the owner's
 * viewModelStore and the application's AndroidViewModelFactory. Each lambda is evaluated only when
 * the delegate calls it, not when bindView or bindRWView runs.
 */
package com.dorvaza.commonsdk.core.view

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider

/**
 * View绑定属性代理方法，你不需要关注View的生命周期
 * @param viewProvider View提供者
 * @param id View的ID值
 * @param lifecycleProvider 生命周期提供者
 * @param viewModelProvider ViewModel提供者
 */
fun <T : View> bindView(
    viewProvider: () -> View,
    id: Int,
    lifecycleProvider: () -> Lifecycle? = { null },
    viewModelProvider: () -> ViewModelProvider? = { null },
): ReadOnlyView<T> {
    // The lifecycle and ViewModelProvider lambdas default to returning null, so callers can pass
    // only a root view and an id.
    return ReadOnlyView(viewProvider, id, lifecycleProvider, viewModelProvider)
}

/**
 * View绑定属性代理方法，你不需要关注View的生命周期
 * 获取FragmentActivity中实例化的View对象，该方法的调用时间应在setContentView之后。
 * @param id View的ID值
 */
fun <T : View> FragmentActivity.bindView(id: Int): ReadOnlyView<T> {
    // window.decorView is the activity's root, so the search covers the whole content view set by
    // setContentView.
    return bindView(
        { window.decorView },
        id,
        { lifecycle },
        { ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(application)) }
    )
}

/**
 * View绑定属性代理方法，你不需要关注View的生命周期
 * 获取Fragment中实例化的View对象，该方法的调用时间应在onCreateView方法之后
 * @param id View的ID值
 */
fun <T : View> Fragment.bindView(id: Int): ReadOnlyView<T> {
    // requireView() throws IllegalStateException if the lambda runs while the fragment has no
    // view, for example before onCreateView or after onDestroyView.
    return bindView(
        { requireView() },
        id,
        { lifecycle },
        { ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)) }
    )
}

/**
 * View绑定属性代理方法，你不需要关注View的生命周期
 * @param viewProvider View提供者
 * @param id View的ID值
 * @param lifecycleProvider 生命周期提供者
 * @param viewModelProvider ViewModel提供者
 */
fun <T : View> bindRWView(
    viewProvider: () -> View,
    id: Int,
    lifecycleProvider: () -> Lifecycle? = { null },
    viewModelProvider: () -> ViewModelProvider? = { null },
): ReadWriteView<T> {
    return ReadWriteView(viewProvider, id, lifecycleProvider, viewModelProvider)
}

/**
 * View绑定属性代理方法，你不需要关注View的生命周期
 * 获取FragmentActivity中实例化的View对象，该方法的调用时间应在setContentView之后。
 * @param id View的ID值
 */
fun <T : View> FragmentActivity.bindRWView(id: Int): ReadWriteView<T> {
    return bindRWView(
        { window.decorView },
        id,
        { lifecycle },
        { ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(application)) }
    )
}

/**
 * View绑定属性代理方法，你不需要关注View的生命周期
 * 获取Fragment中实例化的View对象，该方法的调用时间应在onCreateView方法之后
 * @param id View的ID值
 */
fun <T : View> Fragment.bindRWView(id: Int): ReadWriteView<T> {
    return bindRWView(
        { requireView() },
        id,
        { lifecycle },
        {
            // requireActivity() throws if the fragment is not attached when this lambda runs.
            ViewModelProvider(
                viewModelStore,
                ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            )
        }
    )
}

/**
 * The same listener instance is shared by every view; with no views passed, nothing happens.
 */
fun setOnClickListener(listener: View.OnClickListener, vararg views: View) {
    views.forEach {
        it.setOnClickListener(listener)
    }
}

/**
 * An id with no matching view makes findViewById return null, and the cast to non-null View then
 * throws.
 */
fun Activity.setOnClickListener(listener: View.OnClickListener, vararg ids: Int) {
    ids.forEach {
        (findViewById(it) as View).setOnClickListener(listener)
    }
}

/**
 * The lookup starts at requireView(), so this must run while the fragment's view exists.
 */
fun Fragment.setOnClickListener(listener: View.OnClickListener, vararg ids: Int) {
    ids.forEach {
        (requireView().findViewById(it) as View).setOnClickListener(listener)
    }
}
