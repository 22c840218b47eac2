package com.dorvaza.commonsdk.common.pw;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * 弹窗协议
 *
 * @see AbstractPWPresenter
 */
public interface PopupWindowPresenter<T> {

    /**
     * Model is the user input data a presenter reports on reset and confirm. In
     * AbstractPWPresenter every method receives getType() as type, and onPopupWindowDismiss is not
     * sent for the dismissal that happens during onDetachedView, because the callback is cleared
     * first. Show callbacks for requests made before the view is ready arrive later, when the
     * queued request runs.
     */
    interface Callback<Model> {

        /**
         * 弹窗已显示
         *
         * @param type 类型
         */
        void onPopupWindowShow(int type);

        /**
         * 弹窗已隐藏
         *
         * @param type 类型
         */
        void onPopupWindowDismiss(int type);

        /**
         * 收到重置事件
         *
         * @param type  类型
         * @param model 用户输入数据
         */
        void onPopupWindowReset(int type, @NonNull Model model);

        /**
         * 收到确认事件
         *
         * @param type  类型
         * @param model 用户输入数据
         */
        void onPopupWindowConfirm(int type, @NonNull Model model);

    }

    /**
     * 加载时（代码级）附加view对象，在该方法内将为你异步填充布局。
     *
     * <p>如果你已有构建好的view，可以通过{@link #onAttachedView(View)}将其附加到逻辑类。</p>
     *
     * @param context  上下文
     * @param layoutId 布局资源
     */
    void onAttachedView(Context context, @LayoutRes int layoutId);


    /**
     * 附加视图
     *
     * @param view 如果此view为<code>ViewStub</code>或者<code>ViewStubCompat</code>，会延迟初始化（在目标<code>View</code>填充完毕后），否则同步初始化
     */
    void onAttachedView(View view);

    /**
     * 释放视图
     */
    void onDetachedView();

    /**
     * 获取视图
     *
     * @return 附加的视图，可能为null
     */
    View getView();

    /**
     * 是否已附加视图
     *
     * @return 是否已附加
     */
    boolean isAttachedView();

    /**
     * 获取视图状态
     *
     * @return 视图是否已准备完毕（布局填充完成且弹窗已创建）
     */
    boolean isViewReady();


    /**
     * 获取弹窗对象
     *
     * <p><strong>友情提示</strong> - 仅当视图加载完成后，此方法的返回值才是非空的</p>
     *
     * @return {@link PopupWindow}
     */
    PopupWindow getPopupWindow();

    /**
     * 设置回调接口
     *
     * @param callback <code>{@link Callback}</code>
     */
    void setCallback(PopupWindowPresenter.Callback<T> callback);

    /**
     * 当数据更新时会收到此回调
     *
     * @param data 更新的数据
     */
    void notifyDataSourceChanged(T data);

    /**
     * 以下方法为{@link PopupWindow}方法的扩展
     */

    /**
     * 显示
     *
     * @param anchor 锚定的View<p>
     * @see PopupWindow#showAsDropDown(View)
     */
    void showAsDropDown(View anchor);

    /**
     * @see #showAsDropDown(View)
     */
    void showAsDropDown(View anchor, int xoff, int yoff);

    /**
     * @see #showAsDropDown(View)
     */
    void showAsDropDown(View anchor, int xoff, int yoff, int gravity);

    /**
     * 在指定位置显示
     *
     * @param parent  要锚定的View
     * @param gravity Gravity
     * @param x       x
     * @param y       y
     * @see PopupWindow#showAtLocation(View, int, int, int)
     */
    void showAtLocation(View parent, int gravity, int x, int y);

}
