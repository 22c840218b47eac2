/*
 * Drives a full-screen PopupWindow whose content is a view attached directly, taken from a
 * ViewStub or ViewStubCompat once it inflates, or inflated from a layout off the main thread.
 * Every path ends in onViewCreated, which builds and configures the popup, and then onPostCreate,
 * which marks the presenter ready and releases any show request queued earlier. A show call made
 * before that point is queued, and the queue keeps only the latest one; if the view is attached,
 * the call also makes it visible so that a stub inflates. Show, dismiss, reset and confirm events
 * go to the callback, tagged with getType().
 */
package com.dorvaza.commonsdk.common.pw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.dorvaza.commonsdk.common.queue.HandlerActionQueue;

import java.lang.ref.WeakReference;

/**
 * {@link PopupWindowPresenter} 的抽象实现类
 *
 * @see PopupWindowPresenter
 */
@SuppressLint("RestrictedApi")
public abstract class AbstractPWPresenter<T> implements PopupWindowPresenter<T>,
        AsyncLayoutInflater.OnInflateFinishedListener,
        ViewStub.OnInflateListener,
        ViewStubCompat.OnInflateListener {

    /**
     * Receives the events sent by the dispatch methods; it is cleared on detach, and every
     * dispatch checks it for null.
     */
    protected PopupWindowPresenter.Callback<T> mCallback;
    /**
     * Taken from the attached view and set back to null on detach.
     */
    protected Context mContext;
    /**
     * Weak, so the presenter does not keep the view alive; it holds the stub until the stub
     * inflates, then the inflated view.
     */
    private WeakReference<View> mWeakReference;

    /**
     * Null until onViewCreated, which builds it around whatever view is current at that moment.
     */
    private PopupWindow mPopupWindow;

    /**
     * True as soon as a view is attached, even a stub that has not inflated yet; false again after
     * detach.
     */
    private boolean mAttachedView = false;
    /**
     * Set only in onPostCreate, after the popup exists; it decides whether show calls run at once
     * or wait in the queue.
     */
    private boolean mViewReady = false;

    /**
     * @param context  上下文
     * @param layoutId 布局资源id
     */
    @Override
    public void onAttachedView(Context context, @LayoutRes int layoutId) {
        // The inflater calls onInflateFinished on the main thread with a view that has no parent,
        // and that view then goes through onAttachedView(View). Until then isAttachedView stays
        // false, so show calls are only queued.
        new AsyncLayoutInflater(context).inflate(layoutId, null, this);
    }

    /**
     * A stub only gets a listener here, and the popup and readiness follow when it inflates. Any
     * other view is set up at once, with the popup created before the presenter is marked ready,
     * so queued shows can reach it.
     */
    @Override
    public void onAttachedView(View view) {
        mContext = view.getContext();
        mWeakReference = new WeakReference<>(view);
        if (view instanceof ViewStub) {
            ((ViewStub) view).setOnInflateListener(this);
            mAttachedView = true;
        } else if (view instanceof ViewStubCompat) {
            ((ViewStubCompat) view).setOnInflateListener(this);
            mAttachedView = true;
        } else {
            mAttachedView = true;
            onViewCreated();
            onPostCreate();
        }
    }

    /**
     * Resets readiness so later show calls queue again, drops pending shows and handler messages,
     * and dismisses the popup. Because mCallback is cleared before the dismiss, the dismiss
     * listener reports nothing to the old callback.
     */
    @Override
    public void onDetachedView() {
        mAttachedView = false;
        mViewReady = false;
        mContext = null;
        mCallback = null;
        getQueue().removeActions();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (getPopupWindow() != null) {
            getPopupWindow().dismiss();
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

    @Override
    public boolean isAttachedView() {
        return mAttachedView;
    }

    @Override
    public boolean isViewReady() {
        return mViewReady;
    }

    /**
     * Completes the path that starts from a context and a layout id by attaching the freshly
     * inflated view; a layout whose root is a ViewStub would then wait for its own inflate.
     */
    @Override
    public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
        onAttachedView(view);
    }


    /**
     * The stub is replaced in the hierarchy by the inflated view, so the reference moves to that
     * view before the popup is built around it.
     */
    @Override
    public void onInflate(ViewStub stub, View inflated) {
        if (mWeakReference != null) {
            mWeakReference.clear();
        }
        mWeakReference = new WeakReference<>(inflated);
        onViewCreated();
        onPostCreate();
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
        onViewCreated();
        onPostCreate();
    }

    /**
     * Uses the attached view as content and fills the screen in both directions, which leaves room
     * for the filler below the content. A subclass may return a different popup; it is still
     * passed to setupPopupWindow.
     */
    @NonNull
    protected PopupWindow createPopupWindow() {
        return new WrapPopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Focusable and outside-touchable settings let touches outside the popup dismiss it, and the
     * ColorDrawable with ARGB 0x80000000 draws black at alpha 128 of 255 behind the content. The
     * dismiss listener sends every dismissal, whatever its cause, to dispatchPopupWindowDismiss.
     */
    protected void setupPopupWindow(@NonNull PopupWindow popupWindow) {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x80000000));
        popupWindow.setOnDismissListener(this::dispatchPopupWindowDismiss);
    }

    /**
     * A subclass that overrides this must still call it, because the queued show actions use
     * getPopupWindow.
     */
    protected void onViewCreated() {
        mPopupWindow = createPopupWindow();
        setupPopupWindow(mPopupWindow);
    }

    /**
     * Runs after onViewCreated on every path; the handler uses the main looper, and queued shows
     * are passed to it through executeActions.
     */
    private void onPostCreate() {
        mViewReady = true;
        mHandler = new Handler(Looper.getMainLooper());
        getQueue().executeActions(mHandler);
    }

    @Override
    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    @Override
    public void setCallback(PopupWindowPresenter.Callback<T> callback) {
        mCallback = callback;
    }

    /**
     * Empty by default; subclasses override it to refresh the popup with new data.
     */
    @Override
    public void notifyDataSourceChanged(T data) {

    }

    /**
     * Example: a show on an attached ViewStub before it is ready clears older queued shows, queues
     * this one and sets the stub VISIBLE, which inflates it. onInflate then creates the popup, and
     * onPostCreate runs the queued show with this anchor.
     */
    @Override
    public void showAsDropDown(View anchor) {
        if (isViewReady()) {
            getPopupWindow().showAsDropDown(anchor);
            dispatchPopupWindowShow();
        } else {
            getQueue().removeActions();
            getQueue().post(() -> {
                getPopupWindow().showAsDropDown(anchor);
                dispatchPopupWindowShow();
            });
            if (isAttachedView()) {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same ready-or-queue rule as showAsDropDown(View), with the offsets passed through.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (isViewReady()) {
            getPopupWindow().showAsDropDown(anchor, xoff, yoff);
            dispatchPopupWindowShow();
        } else {
            getQueue().removeActions();
            getQueue().post(() -> {
                getPopupWindow().showAsDropDown(anchor, xoff, yoff);
                dispatchPopupWindowShow();
            });
            if (isAttachedView()) {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        if (isViewReady()) {
            // The gravity overload exists only from KitKat; below that the gravity argument is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getPopupWindow().showAsDropDown(anchor, xoff, yoff, gravity);
            } else {
                getPopupWindow().showAsDropDown(anchor, xoff, yoff);
            }
            dispatchPopupWindowShow();
        } else {
            // Only the latest pending show is kept; the queued action repeats the version check
            // when it runs.
            getQueue().removeActions();
            getQueue().post(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getPopupWindow().showAsDropDown(anchor, xoff, yoff, gravity);
                } else {
                    getPopupWindow().showAsDropDown(anchor, xoff, yoff);
                }
                dispatchPopupWindowShow();
            });
            if (isAttachedView()) {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same ready-or-queue rule; the queued action keeps parent and the coordinates until it runs
     * or a detach clears it.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (isViewReady()) {
            getPopupWindow().showAtLocation(parent, gravity, x, y);
            dispatchPopupWindowShow();
        } else {
            getQueue().removeActions();
            getQueue().post(() -> {
                getPopupWindow().showAtLocation(parent, gravity, x, y);
                dispatchPopupWindowShow();
            });
            if (isAttachedView()) {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created lazily, so show or detach calls made before any view is attached still find a queue.
     */
    private HandlerActionQueue getQueue() {
        if (mQueue == null) {
            mQueue = new HandlerActionQueue();
        }
        return mQueue;
    }

    /**
     * Holds at most one pending show, since every show call empties it before posting.
     */
    private HandlerActionQueue mQueue;
    /**
     * Null until onPostCreate; only detach uses it, to drop pending messages.
     */
    private Handler mHandler;

    /**
     * Passed to every callback, so the receiver can tell which popup sent the event.
     */
    abstract protected int getType();

    /**
     * Called right after the popup is shown, whether the show ran directly or from the queue.
     */
    @CallSuper
    protected void dispatchPopupWindowShow() {
        if (mCallback != null) {
            mCallback.onPopupWindowShow(getType());
        }
    }

    /**
     * Set as the popup's dismiss listener, so it runs for every dismissal.
     */
    @CallSuper
    protected void dispatchPopupWindowDismiss() {
        if (mCallback != null) {
            mCallback.onPopupWindowDismiss(getType());
        }
    }

    /**
     * Lets subclasses report user input; the callback declares the model non-null.
     */
    protected final void dispatchPopupWindowReset(T data) {
        if (mCallback != null) {
            mCallback.onPopupWindowReset(getType(), data);
        }
    }

    protected final void dispatchPopupWindowConfirm(T data) {
        if (mCallback != null) {
            mCallback.onPopupWindowConfirm(getType(), data);
        }
    }

    /**
     * A popup that wraps its content in a vertical layout, with a filler below the content that
     * dismisses the popup.
     */
    private static class WrapPopupWindow extends PopupWindowCompat {

        public WrapPopupWindow(Context context) {
            super(context);
        }

        public WrapPopupWindow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public WrapPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public WrapPopupWindow(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public WrapPopupWindow(View contentView) {
            super(contentView);
        }

        public WrapPopupWindow(int width, int height) {
            super(width, height);
        }

        public WrapPopupWindow(View contentView, int width, int height) {
            super(contentView, width, height);
        }

        public WrapPopupWindow(View contentView, int width, int height, boolean focusable) {
            super(contentView, width, height, focusable);
        }

        /**
         * New content is ignored while the popup is showing; null content is passed on without
         * wrapping.
         */
        @Override
        public void setContentView(View contentView) {
            if (isShowing()) {
                return;
            }
            if (contentView != null) {
                contentView = wrapContentView(contentView);
            }
            super.setContentView(contentView);
        }

        // Adds a filler view below the content; clicking it dismisses the popup
        private View wrapContentView(View contentView) {
            Context context = contentView.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // A view inflated from a stub stands in the stub's parent: take it out before wrapping.
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            root.addView(contentView);
            View outside = new View(context);
            // Height 0 with weight 1 makes the filler take all the space left below the content.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lp.weight = 1f;
            root.addView(outside, lp);
            // Tapping the filler closes the popup through dismiss(), so the same dismiss listener
            // runs as for a touch outside.
            outside.setOnClickListener(v -> dismiss());
            return root;
        }
    }
}
