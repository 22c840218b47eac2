/*
 * Runs a popup window whose content view arrives in one of three ways: a layout id inflated
 * asynchronously, a ViewStub or ViewStubCompat that inflates later, or a ready view. Once the real
 * view exists, onPreViewCreated, onViewCreated and onPostCreate run in that order. onViewCreated
 * builds and configures the PopupWindow around the view, and onPostCreate marks the presenter
 * ready and hands queued actions to a main-looper handler. Each show method acts at once when the
 * presenter is ready, and otherwise posts itself to the queue. Callbacks report show, dismiss,
 * reset and confirm together with getType().
 */
package com.dorvaza.commonsdk.arch.pw;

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

import com.dorvaza.commonsdk.arch.queue.HandlerActionQueue;

import java.lang.ref.WeakReference;

/**
 * 弹窗ViewHandler的抽象实现,支持 ViewStub , ViewStubCompat 异步加载,并提供了{@link PopupWindow}基本封装<br/>
 * 可以根据需求复写 {@link #createPopupWindow()} 和 {@link #setupPopupWindow(PopupWindow)} 达到对{@link PopupWindow}的修改
 */
@SuppressLint("RestrictedApi")
public abstract class AbstractPWPresenter<T> implements PopupWindowPresenter<T>,
        AsyncLayoutInflater.OnInflateFinishedListener,
        ViewStub.OnInflateListener,
        ViewStubCompat.OnInflateListener {

    //弹窗的事件回调
    protected Callback<T> mCallback;
    //弹窗控制器
    private PopupWindow mPopupWindow;
    //用于持有当前弹窗的view
    private WeakReference<View> mWeakReference;

    /**
     * Taken from the attached view, which is the stub itself in the stub case, and set to null
     * again in onDetachedView.
     */
    protected Context mContext;
    /**
     * Stays null until onPostCreate creates it on the main looper. Queued show actions are
     * executed with it, and onDetachedView clears all of its pending callbacks and messages.
     */
    private Handler mHandler;
    //控制器是否已经被装载完毕
    private boolean mAttachedView = false;
    //控制器是否已经被创建完毕。如果传递的是ViewStub等延迟加载控件,
    //那么View的创建会被延迟。此时需要一个中间值用于表示View是否已经可以处理事件了
    private boolean mViewReady = false;
    //动作处理队列,用于缓存view未创建完毕期间的操作
    private HandlerActionQueue mQueue;

    /**
     * getView() stays null and isAttachedView() stays false until inflation ends, so a show call
     * in that window is queued but makes no visibility change.
     */
    @Override
    public void onAttachedView(Context context, @LayoutRes int layout) {
        // The layout is inflated with a null parent. onInflateFinished then forwards the result to
        // onAttachedView(View).
        new AsyncLayoutInflater(context)
                .inflate(layout, null, this);
    }

    @Override
    public void onAttachedView(View view) {
        mContext = view.getContext();
        mWeakReference = new WeakReference<>(view);
        // For a stub, the weak reference holds the stub until onInflate replaces it. mAttachedView
        // becomes true while mViewReady stays false, so an early show call sets the stub VISIBLE,
        // and a stub inflates itself when made visible.
        if (view instanceof ViewStub) {
            //如果传入的是ViewStub,则设置监听,等待其加载出真实View
            ((ViewStub) view).setOnInflateListener(this);
            mAttachedView = true;
        } else if (view instanceof ViewStubCompat) {
            //如果传入的是ViewStubCompat,则设置监听,等待其加载出真实View
            ((ViewStubCompat) view).setOnInflateListener(this);
            mAttachedView = true;
        } else {
            //同步创建
            mAttachedView = true;
            // A plain view is created at once in this order, so the popup exists before
            // onPostCreate marks it ready and runs the queue.
            onPreViewCreated();
            onViewCreated();
            onPostCreate();
        }
    }

    @Override
    public void onDetachedView() {
        // The flags are reset first, so later show calls are queued again rather than shown.
        mAttachedView = false;
        mViewReady = false;
        mContext = null;
        mCallback = null;
        //移除动作队列
        getQueue().removeActions();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // mCallback is already null at this point, so the dismiss listener set in setupPopupWindow
        // notifies nothing during this dismiss.
        if (getPopupWindow() != null) {
            //释放popupWindow
            getPopupWindow().dismiss();
        }
        if (mWeakReference != null) {
            //清空弱引用,被观察的 View 可能被Gc回收
            mWeakReference.clear();
        }
    }

    @Override
    public final View getView() {
        // Returns null before attach, after detach, or once the view has been garbage collected.
        return mWeakReference != null ? mWeakReference.get() : null;
    }

    @NonNull
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("PopupWindowPresenter require a nonNull View");
        }
        return view;
    }

    /**
     * popupWindow控制器是否已经被装载
     *
     * @return true=被装载 false=未装载
     */
    @Override
    public boolean isAttachedView() {
        return mAttachedView;
    }

    /**
     * popupWindow控制器是否已经可以执行操作
     *
     * @return true=可以 false=不可以,popupWindow对应的View还没创建
     */
    @Override
    public boolean isViewReady() {
        return mViewReady;
    }

    /**
     * 当{@link #onAttachedView(Context, int)} 调用时会触发此方法<br/>
     * 触发后会自动生成一个PopupWindow
     *
     * @param view   the inflated view
     * @param layout The layout resource ID that was inflated
     * @param parent 父布局
     */
    @Override
    public void onInflateFinished(@NonNull View view, int layout, @Nullable ViewGroup parent) {
        // Called with the asynchronously inflated view, which then takes the plain-view path of
        // onAttachedView(View).
        onAttachedView(view);
    }

    /**
     * 当创建的View是{@link ViewStub}时,会在此处获取到真实的View
     */
    @Override
    public void onInflate(ViewStub stub, View inflated) {
        // mAttachedView is already true from onAttachedView. Here the stub reference is replaced
        // by the inflated view before the creation steps run.
        if (mWeakReference != null) {
            //清空弱引用,被ViewStub观察的 View 可能被Gc回收
            mWeakReference.clear();
        }
        //替换弱引用
        mWeakReference = new WeakReference<>(inflated);
        onPreViewCreated();
        onViewCreated();
        onPostCreate();
    }

    /**
     * 当创建的View是{@link ViewStubCompat}时,会在此处获取到真实的View
     */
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
        // The creation steps run only after the reference points at the inflated view, because
        // createPopupWindow reads getView().
        onPreViewCreated();
        onViewCreated();
        onPostCreate();
    }


    @NonNull
    protected PopupWindow createPopupWindow() {
        // Called from onViewCreated, when getView() already returns the real content view. Both
        // sizes are MATCH_PARENT, so the wrapper's filler area can cover the space below the
        // content.
        return new WrapPopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setupPopupWindow(@NonNull PopupWindow popupWindow) {
        //默认配置,子类可复写此方法修改
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // ColorDrawable takes an ARGB value, and alpha 0x80 here gives a half-transparent black
        // backdrop.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x80000000));
        // Every dismissal, whether from an outside touch, the back key or a click on the filler
        // view, reaches dispatchPopupWindowDismiss.
        popupWindow.setOnDismissListener(this::dispatchPopupWindowDismiss);
    }

    @CallSuper
    protected void onPreViewCreated() {
    }

    /**
     * An override that skips super leaves mPopupWindow null, and queued show actions then fail
     * when they call getPopupWindow().
     */
    protected void onViewCreated() {
        mPopupWindow = createPopupWindow();
        setupPopupWindow(mPopupWindow);
    }

    @CallSuper
    protected void onPostCreate() {
        // Set ready before the queue runs, so any show call made while queued actions execute goes
        // straight to the popup.
        mViewReady = true;
        mHandler = new Handler(Looper.getMainLooper());
        getQueue().executeActions(mHandler);
    }

    @Override
    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    /**
     * 设置popUpWindow控制器的返回
     *
     * @param callback 事件回调
     */
    @Override
    public void setCallback(Callback<T> callback) {
        this.mCallback = callback;
    }

    /**
     * 设置需要提供给popUpWindow的数据
     *
     * @param t 数据源
     */
    @Override
    public void notifyDataSourceChanged(T t) {
    }

    /**
     * 下列 showXxx 方法存在双重情况：<br/>
     * 1、被展示时popUpWindow的View对象已经稳定,此时直接执行showXxx方法控制弹窗展示<br/>
     * 2、被显示时popUpWindow的View对象还未装载或初始化完成,此时通过队列缓存执行 showXxx 操作,等待后续 onViewCreated 完成后自动展示
     */
    @Override
    public void showAsDropDown(View anchor) {
        // When not ready, removeActions is called before the new action is posted. The lambda
        // keeps the anchor until the queue runs it.
        if (isViewReady()) {
            //view已经创建,可以直接展示
            getPopupWindow().showAsDropDown(anchor);
            dispatchPopupWindowShow();
        } else {
            //view未创建,插入到指定队列中缓存,待View创建完成后执行
            getQueue().removeActions();
            // Runs only after onPostCreate, when getPopupWindow() is no longer null.
            getQueue().post(() -> {
                getPopupWindow().showAsDropDown(anchor);
                dispatchPopupWindowShow();
            });
            //优化
            if (isAttachedView()) {
                //主要优化使用WrapContent的控制器的布局加载显示逻辑
                requireView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (isViewReady()) {
            //view已经创建,可以直接展示
            getPopupWindow().showAsDropDown(anchor, xoff, yoff);
            dispatchPopupWindowShow();
        } else {
            //view未创建,插入到指定队列中缓存,待View创建完成后执行
            getQueue().removeActions();
            getQueue().post(() -> {
                getPopupWindow().showAsDropDown(anchor, xoff, yoff);
                dispatchPopupWindowShow();
            });
            //优化
            if (isAttachedView()) {
                //主要优化使用WrapContent的控制器的布局加载显示逻辑
                requireView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // Below KITKAT the gravity argument is dropped and only the offsets are applied, on both
        // the direct and the queued path.
        if (isViewReady()) {
            //view已经创建,可以直接展示
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getPopupWindow().showAsDropDown(anchor, xoff, yoff, gravity);
            } else {
                getPopupWindow().showAsDropDown(anchor, xoff, yoff);
            }
            dispatchPopupWindowShow();
        } else {
            //view未创建,插入到指定队列中缓存,待View创建完成后执行
            getQueue().removeActions();
            getQueue().post(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getPopupWindow().showAsDropDown(anchor, xoff, yoff, gravity);
                } else {
                    getPopupWindow().showAsDropDown(anchor, xoff, yoff);
                }
                dispatchPopupWindowShow();
            });
            //优化
            if (isAttachedView()) {
                //主要优化使用WrapContent的控制器的布局加载显示逻辑
                requireView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Follows the same ready-or-queue rule as the showAsDropDown variants.
        if (isViewReady()) {
            //view已经创建,可以直接展示
            getPopupWindow().showAtLocation(parent, gravity, x, y);
            dispatchPopupWindowShow();
        } else {
            //view未创建,插入到指定队列中缓存,待View创建完成后执行
            getQueue().removeActions();
            getQueue().post(() -> {
                getPopupWindow().showAtLocation(parent, gravity, x, y);
                dispatchPopupWindowShow();
            });
            //优化
            if (isAttachedView()) {
                //主要优化使用WrapContent的控制器的布局加载显示逻辑
                requireView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created lazily on first use, which can be onDetachedView, a show call or onPostCreate.
     */
    private HandlerActionQueue getQueue() {
        if (mQueue == null) {
            mQueue = new HandlerActionQueue();
        }
        return mQueue;
    }

    /**
     * Subclasses that override this must call super, or the show callback is lost.
     */
    @CallSuper
    protected void dispatchPopupWindowShow() {
        if (mCallback != null) {
            mCallback.onPopupWindowShow(getType());
        }
    }

    @CallSuper
    protected void dispatchPopupWindowDismiss() {
        if (mCallback != null) {
            mCallback.onPopupWindowDismiss(getType());
        }
    }

    /**
     * Final, so subclasses report reset and confirm with their model only through this path. The
     * Callback interface marks the model NonNull.
     */
    protected final void dispatchPopupWindowReset(T t) {
        if (mCallback != null) {
            mCallback.onPopupWindowReset(getType(), t);
        }
    }

    protected final void dispatchPopupWindowConfirm(T t) {
        if (mCallback != null) {
            mCallback.onPopupWindowConfirm(getType(), t);
        }
    }

    /**
     * Passed with every callback, so one Callback can tell several popups apart.
     */
    protected abstract int getType();

    /**
     * 将内容View包裹进一个纵向的 LinearLayout,并在其下方填充一个占位View,点击占位区域时关闭弹窗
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

        public WrapPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

        @Override
        public void setContentView(View contentView) {
            // While the popup is showing, a new content view is ignored.
            if (isShowing()) {
                //已经展示了不做操作
                return;
            }
            /*为contentView赋予父控件,同时父控件的空白区域能够触发 dismiss*/
            if (contentView != null) {
                contentView = wrapContentView(contentView);
            }
            super.setContentView(contentView);
        }

        /**
         * Example: with a popup 1000px tall and content that measures 300px, the filler gets
         * height 0 plus weight 1, which is 700px. A tap in that area dismisses the popup.
         */
        private View wrapContentView(View contentView) {
            Context context = contentView.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // A view inflated from a stub stands in the stub's parent: take it out before wrapping.
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            root.addView(contentView);
            //占位View
            View outside = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0);
            params.weight = 1.0f;
            root.addView(outside, params);
            // Routes through dismiss(), so the OnDismissListener set in setupPopupWindow fires.
            outside.setOnClickListener(v -> dismiss());
            return root;
        }
    }
}
