/*
 * Declares a controller bound to a root view: attaching and detaching it, reading the view back,
 * receiving start, resume, pause and stop calls, and resetting or submitting output data, as a
 * LifecycleOwner.
 */
package com.dorvaza.commonsdk.arch.vh;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

/**
 * {@link ViewHandler}<br/>
 * View组件的控制器
 */
public interface ViewHandler<OutputData> extends LifecycleOwner {

    /**
     * 传入一个View进行组件的装载
     *
     * @param view 根视图
     */
    void onAttachedView(View view);

    /**
     * 组件使用完毕后，务必使用此方法。因为 {@link View} 在传入时，会将其观察并持有
     */
    void onDetachedView();

    View getView();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onReset();

    boolean onSubmit(@NonNull OutputData data);
}
