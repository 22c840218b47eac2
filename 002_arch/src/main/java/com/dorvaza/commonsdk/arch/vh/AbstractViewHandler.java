package com.dorvaza.commonsdk.arch.vh;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.lang.ref.WeakReference;

/**
 * {@link ViewHandler}的抽象实现，支持{@link ViewStub}, {@link ViewStubCompat}异步控件<br/>
 * 同样实现了 {@link androidx.lifecycle.LifecycleOwner}接口可用于和{@link androidx.lifecycle.LifecycleObserver}订阅者绑定,实现自动化的
 * {@link #onStart()} 、 {@link #onStop()}等方法调用
 */
@SuppressLint("RestrictedApi")
public abstract class AbstractViewHandler<OutputData> implements ViewHandler<OutputData>,
        ViewStub.OnInflateListener, ViewStubCompat.OnInflateListener {

    private WeakReference<View> mWeakReference;

    private LifecycleRegistry mLifecycleRegistry;

    @Override
    @CallSuper
    public void onAttachedView(View view) {
        // A fresh registry is created on each attach. For a stub, no ON_CREATE is sent until the
        // stub inflates or a host call moves the registry first.
        mWeakReference = new WeakReference<>(view);
        mLifecycleRegistry = new LifecycleRegistry(this);
        if (view instanceof ViewStub) {
            ((ViewStub) view).setOnInflateListener(this);
        } else if (view instanceof ViewStubCompat) {
            ((ViewStubCompat) view).setOnInflateListener(this);
        } else {
            // Order: ON_CREATE, then the view hooks, then dispatchOnStart, which moves the
            // registry to ON_START.
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            onPreViewCreated();
            onViewCreated();
            dispatchOnStart();
        }
    }

    @Override
    @CallSuper
    public void onDetachedView() {
        // ON_STOP is sent before ON_DESTROY. With no prior attach the registry is null, and only
        // onStop's guarded hook runs.
        dispatchOnStop();
        if (mLifecycleRegistry != null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }
        if (mWeakReference != null) {
            //清空弱引用,被观察的 View 可能被Gc回收
            mWeakReference.clear();
        }
    }

    @Override
    public final View getView() {
        return mWeakReference != null ? mWeakReference.get() : null;
    }

    @NonNull
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("ViewHandler require a nonNull View");
        }
        return view;
    }

    @Override
    public void onInflate(ViewStub stub, View inflated) {
        if (mWeakReference != null) {
            //清空弱引用,被ViewStub观察的 View 可能被Gc回收
            mWeakReference.clear();
        }
        //替换弱引用
        mWeakReference = new WeakReference<>(inflated);
        // The registry always exists here, because onAttachedView created it before installing
        // this listener.
        // Host start and resume calls made before the inflate have already moved the registry;
        // it is not moved back, and observers added in onViewCreated catch up with it.
        boolean started = mLifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (!started) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        onPreViewCreated();
        onViewCreated();
        if (!started) {
            dispatchOnStart();
        }
    }

    @Override
    public void onInflate(ViewStubCompat stub, View inflated) {
        if (mWeakReference != null) {
            //清空弱引用,被ViewStub观察的 View 可能被Gc回收
            mWeakReference.clear();
        }
        //将stub的TAG复制进inflated
        inflated.setTag(stub.getTag());
        //替换弱引用
        mWeakReference = new WeakReference<>(inflated);
        // Host start and resume calls made before the inflate have already moved the registry;
        // it is not moved back, and observers added in onViewCreated catch up with it.
        boolean started = mLifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (!started) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        onPreViewCreated();
        onViewCreated();
        if (!started) {
            dispatchOnStart();
        }
    }

    @CallSuper
    @Override
    public void onStart() {
        if (mLifecycleRegistry != null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    @CallSuper
    @Override
    public void onResume() {
        if (mLifecycleRegistry != null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
    }

    @CallSuper
    @Override
    public void onPause() {
        if (mLifecycleRegistry != null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    @CallSuper
    @Override
    public void onStop() {
        if (mLifecycleRegistry != null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @CallSuper
    protected void onPreViewCreated() {
    }

    protected abstract void onViewCreated();

    /**
     * Overriding this or dispatchOnStop changes whether onStart or onStop fire automatically on
     * creation and detach.
     */
    protected void dispatchOnStart() {
        onStart();
    }

    protected void dispatchOnStop() {
        onStop();
    }

}
