/*
 * Tests a popup presenter that wraps its content view in a popup window and reports show, dismiss,
 * reset and confirm through a callback. The inner Presenter registers itself as that callback and
 * logs each event with type 7 into events, noting at show time whether the popup is visible.
 * Content may be a ready view, a layout resource that becomes ready later, or a stub inflated on
 * demand. For the last two, show requests wait until the view is ready.
 */
package com.dorvaza.commonsdk.common.pw

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewStub
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ViewStubCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AbstractPWPresenterTest {
    /**
     * setup() drives the activity to resumed, so root is attached to a window that popups can
     * anchor to.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }
    private val events = mutableListOf<String>()
    private val layout = android.R.layout.simple_list_item_1

    inner class Presenter : AbstractPWPresenter<String>(), PopupWindowPresenter.Callback<String> {
        init {
            setCallback(this)
        }

        override fun getType() = 7
        /**
         * These make the protected dispatch methods callable, so a test can fire reset and confirm
         * itself.
         */
        fun reset(model: String) = dispatchPopupWindowReset(model)
        fun confirm(model: String) = dispatchPopupWindowConfirm(model)
        override fun onPopupWindowShow(type: Int) {
            events += "show $type ${popupWindow.isShowing}"
        }

        override fun onPopupWindowDismiss(type: Int) {
            events += "dismiss $type"
        }

        override fun onPopupWindowReset(type: Int, model: String) {
            events += "reset $type $model"
        }

        override fun onPopupWindowConfirm(type: Int, model: String) {
            events += "confirm $type $model"
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper, then sleeps 10 ms and idles again until done() holds or 10 s pass.
     * Reaching the timeout doesn't fail here; the caller's assertions do.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        idle()
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    @Test
    fun showsOnAViewAndReportsEachDismissal() {
        val presenter = Presenter()
        val content = TextView(activity)
        presenter.onAttachedView(content)
        assertTrue(presenter.isViewReady)
        val popup = presenter.popupWindow
        presenter.showAsDropDown(root)
        // The popup's content is a LinearLayout with the attached view at index 0; a click on its
        // child at index 1 dismisses the popup.
        val wrapper = popup.contentView as LinearLayout
        assertSame(content, wrapper.getChildAt(0))
        wrapper.getChildAt(1).performClick()
        presenter.showAsDropDown(root, 1, 2)
        // An ACTION_OUTSIDE touch on the popup window's root dismisses it as well, the second
        // dismiss entry.
        wrapper.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        presenter.showAsDropDown(root, 1, 2, Gravity.END)
        // A direct dismiss is reported too, the third.
        popup.dismiss()
        presenter.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        presenter.reset("a")
        presenter.confirm("b")
        presenter.onDetachedView()
        assertFalse(popup.isShowing)
        // First come three show and dismiss pairs, then the last show with reset and confirm. The
        // popup ends hidden after detaching, with no fourth dismiss entry.
        assertEquals(List(3) { listOf("show 7 true", "dismiss 7") }.flatten()
                + listOf("show 7 true", "reset 7 a", "confirm 7 b"), events)
    }

    @Test
    fun showWaitsForTheAsyncLayoutAndRunsOnlyTheLatest() {
        val presenter = Presenter()
        presenter.onAttachedView(activity, layout)
        presenter.showAsDropDown(root)
        // Both requests come before the layout is ready, and only the later one runs, as the
        // BOTTOM gravity and the single show entry show.
        presenter.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        assertFalse(presenter.isViewReady)
        idleUntil { presenter.popupWindow?.isShowing == true }
        assertTrue(presenter.view is TextView)
        val params = presenter.popupWindow.contentView.rootView.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(listOf("show 7 true"), events)
    }

    @Test
    fun showOnAStubOpensTheInflatedView() {
        val stubs = listOf(ViewStub(activity), ViewStubCompat(activity, null).apply { tag = "tag" })
        for (stub in stubs) {
            (stub as? ViewStub)?.layoutResource = layout
            (stub as? ViewStubCompat)?.layoutResource = layout
            root.addView(stub)
            val presenter = Presenter()
            presenter.onAttachedView(stub)
            // On a stub the presenter isn't ready. The show request leads to the stub being
            // inflated and its view becoming the popup content.
            assertTrue(presenter.isAttachedView && !presenter.isViewReady)
            presenter.showAtLocation(root, Gravity.BOTTOM, 0, 0)
            idleUntil { presenter.popupWindow.isShowing }
            val inflated = presenter.view as TextView
            assertSame(inflated, (presenter.popupWindow.contentView as LinearLayout).getChildAt(0))
            // The tag moves to the inflated view: null for the plain ViewStub, "tag" for the
            // ViewStubCompat.
            assertEquals(stub.tag, inflated.tag)
        }
        assertEquals(listOf("show 7 true", "show 7 true"), events)
    }

    @Test
    fun detachingDropsAWaitingShow() {
        val async = Presenter()
        async.onAttachedView(activity, layout)
        async.showAsDropDown(root)
        // Detaching while the layout is still pending drops the queued show, even once the view is
        // ready.
        async.onDetachedView()
        idleUntil { async.isViewReady }
        val stub = ViewStub(activity).apply { layoutResource = layout }
        root.addView(stub)
        val posted = Presenter()
        posted.onAttachedView(stub)
        posted.showAsDropDown(root)
        posted.onDetachedView()
        // Runs whatever the stub presenter posted before it was detached; neither popup shows and
        // no callback fires.
        idle()
        assertFalse(async.popupWindow.isShowing || posted.popupWindow.isShowing)
        assertEquals(emptyList<String>(), events)
    }
}
