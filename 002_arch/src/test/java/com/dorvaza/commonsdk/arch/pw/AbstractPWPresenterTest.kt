package com.dorvaza.commonsdk.arch.pw

import android.app.Activity
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbstractPWPresenterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }
    private val events = mutableListOf<String>()
    private val presenter = object : AbstractPWPresenter<String>() {
        override fun getType() = 7
    }.apply {
        setCallback(object : PopupWindowPresenter.Callback<String> {
            override fun onPopupWindowShow(type: Int) { events += "show $type" }
            override fun onPopupWindowDismiss(type: Int) { events += "dismiss $type" }
            override fun onPopupWindowReset(type: Int, model: String) { events += "reset $type $model" }
            override fun onPopupWindowConfirm(type: Int, model: String) { events += "confirm $type $model" }
        })
    }

    @Test
    fun showsOnAViewAndDismissesOnTheFiller() {
        val content = TextView(activity)
        presenter.onAttachedView(content)
        assertTrue(presenter.isViewReady)
        presenter.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        val popup = presenter.popupWindow
        assertTrue(popup.isShowing)
        val wrapper = popup.contentView as LinearLayout
        assertSame(content, wrapper.getChildAt(0))
        wrapper.getChildAt(1).performClick()
        assertFalse(popup.isShowing)
        presenter.showAsDropDown(root)
        popup.contentView.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertFalse(popup.isShowing)
        assertEquals(listOf("show 7", "dismiss 7", "show 7", "dismiss 7"), events)
    }
}
