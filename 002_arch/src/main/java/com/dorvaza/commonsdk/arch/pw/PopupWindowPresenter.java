package com.dorvaza.commonsdk.arch.pw;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * 弹窗控制器MVP之Presenter<br/><br/>
 * View部分可以是普通View,也可以是ViewStub进行延迟加载；<br/>
 * {@link PopupWindow} 将在 {@link #onAttachedView(Context, int)} 或 {@link #onAttachedView(View)} 后生成<br/>
 */
public interface PopupWindowPresenter<T> {

    /**
     * 对于一个非当前布局的弹窗，需要使用此方法。因为当弹窗很复杂时，使用此方法可以对弹窗View实行异步加载，减少初始化耗时<br/>
     *
     * @param context 上下文对象
     * @param layout  布局layout id。此方法会使用context异步加载该布局生成view
     */
    void onAttachedView(Context context, @LayoutRes int layout);

    /**
     * 传入一个弹窗对应的 View 进行弹窗控制器的装载
     *
     * @param view 弹窗View
     */
    void onAttachedView(View view);

    /**
     * 对于弹窗使用完毕后，务必使用此方法。因为 {@link View} 在传入时，会将其观察并持有,并且{@link PopupWindow} 也将绑定于 {@link View}<br/>
     */
    void onDetachedView();

    /**
     * Null before attach, after detach, or after garbage collection.
     */
    View getView();

    boolean isAttachedView();

    /**
     * True only once the real view exists and the popup has been built. Attached does not imply
     * ready for stubs or async layouts.
     */
    boolean isViewReady();

    /**
     * Null until the view is ready.
     */
    PopupWindow getPopupWindow();

    /**
     * 设置弹窗的回调。弹窗最好设置此回调，因为隐藏弹窗使用的 {@link PopupWindow#dismiss()} 方法不具有唯一性，比如可以被点击弹窗区域外的区域进行回收。<br/>
     *
     * @param callback 回调对象
     */
    void setCallback(Callback<T> callback);

    /**
     * 当弹窗数据源发生变更时，通过此方法通知数据源。<br/>
     *
     * @param t 数据源
     */
    void notifyDataSourceChanged(T t);

    /**
     * Before the view is ready, show calls are queued and replayed later. Only the latest one is
     * kept.
     */
    void showAsDropDown(View anchor);

    void showAsDropDown(View anchor, int xoff, int yoff);

    void showAsDropDown(View anchor, int xoff, int yoff, int gravity);

    void showAtLocation(View parent, int gravity, int x, int y);

    /**
     * Every method receives the type of the popup that raised the event.
     */
    interface Callback<Model> {

        void onPopupWindowShow(int type);

        void onPopupWindowDismiss(int type);

        void onPopupWindowReset(int type, @NonNull Model model);

        void onPopupWindowConfirm(int type, @NonNull Model model);
    }
}
