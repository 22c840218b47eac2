/*
 * Gives a view handler its own Lifecycle, moved by the attached view and by the host's calls to
 * onStart, onResume, onPause and onStop. A plain view is created and started at once; a ViewStub
 * or ViewStubCompat waits until it inflates and is then replaced by the inflated view. Detach
 * stops and then destroys the lifecycle. Subclasses build their UI in onViewCreated, where
 * observers added to getLifecycle catch up with its current state.
 */
package com.dorvaza.commonsdk.common.vh;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.lang.ref.WeakReference;

@SuppressLint("RestrictedApi")
public abstract class AbstractViewHandler<OutputData> implements ViewHandler<OutputData>, ViewStub.OnInflateListener, ViewStubCompat.OnInflateListener {

    /**
     * Each attach makes a new registry, so observers from an earlier attach are not carried over.
     * For a plain view the order is CREATED, then onViewCreated, then STARTED through
     * dispatchOnStart.
     */
    @CallSuper
    @Override
    public void onAttachedView(View view) {
        mWeakReference = new WeakReference<>(view);
        mLifecycleRegistry = new LifecycleRegistry(this);
        if (view instanceof ViewStub) {
            ((ViewStub) view).setOnInflateListener(this);
        } else if (view instanceof ViewStubCompat) {
            ((ViewStubCompat) view).setOnInflateListener(this);
        } else {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            onViewCreated();
            dispatchOnStart();
        }
    }

    /**
     * From RESUMED, the ON_STOP event takes the registry to CREATED, so observers see pause and
     * then stop before destroy.
     */
    @CallSuper
    @Override
    public void onDetachedView() {
        dispatchOnStop();
        if (mLifecycleRegistry!=null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }
        if (mWeakReference != null) {
            mWeakReference.clear();
        }
    }

    /**
     * Null before attach, after detach, or once the view has been garbage-collected.
     */
    public final View getView() {
        return mWeakReference != null ? mWeakReference.get() : null;
    }

    /**
     * Example: a host onStart before the inflate moves the registry from INITIALIZED to STARTED,
     * so on inflate started is true and neither ON_CREATE nor a second start is sent. Without that
     * call, the order is CREATED, then onViewCreated, then STARTED.
     */
    @Override
    public void onInflate(ViewStub stub, View inflated) {
        if (mWeakReference != null) {
            mWeakReference.clear();
        }
        mWeakReference = new WeakReference<>(inflated);
        // Host start and resume calls made before the inflate have already moved the registry;
        // it is not moved back, and observers added in onViewCreated catch up with it.
        boolean started = mLifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (!started) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        onViewCreated();
        if (!started) {
            dispatchOnStart();
        }
    }

    @Override
    public void onInflate(ViewStubCompat stub, View inflated) {
        if (mWeakReference != null) {
            mWeakReference.clear();
        }
        // Copies the stub's tag onto the inflated view, so code that reads the tag sees the same
        // value after the swap.
        inflated.setTag(stub.getTag());
        mWeakReference = new WeakReference<>(inflated);
        // Host start and resume calls made before the inflate have already moved the registry;
        // it is not moved back, and observers added in onViewCreated catch up with it.
        boolean started = mLifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (!started) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        onViewCreated();
        if (!started) {
            dispatchOnStart();
        }
    }

    /**
     * Null-checked because a host may call these before onAttachedView creates the registry.
     */
    @CallSuper
    @Override
    public void onStart() {
        if (mLifecycleRegistry!=null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    @CallSuper
    @Override
    public void onResume() {
        if (mLifecycleRegistry!=null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
    }

    @CallSuper
    @Override
    public void onPause() {
        if (mLifecycleRegistry!=null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    @CallSuper
    @Override
    public void onStop() {
        if (mLifecycleRegistry!=null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }

    /**
     * Null until onAttachedView.
     */
    @NonNull
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    /**
     * Hook for the start step during attach and inflate; by default it is the same as a host
     * onStart.
     */
    protected void dispatchOnStart() {
        onStart();
    }

    protected void dispatchOnStop() {
        onStop();
    }

    /**
     * Called once per attached view, after ON_CREATE unless the host has already started the
     * registry.
     */
    protected abstract void onViewCreated();

    private WeakReference<View> mWeakReference;

    private LifecycleRegistry mLifecycleRegistry;

}
