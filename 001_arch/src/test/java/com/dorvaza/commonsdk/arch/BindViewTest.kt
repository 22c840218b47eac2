/*
 * Tests the bindView and bindRWView delegates on two owners. On a view handler, detaching drops
 * the cached views, so the next read finds the current child. On a popup presenter, the delegate
 * keeps the first view it found even after detaching. Both tests build children on a shared
 * FrameLayout through child, and click listeners record each clicked view in clicks.
 */
package com.dorvaza.commonsdk.arch

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvaza.commonsdk.arch.pw.AbstractPWPresenter
import com.dorvaza.commonsdk.arch.vh.AbstractViewHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val root = FrameLayout(context)
    private val clicks = mutableListOf<View>()

    /**
     * Replaces any earlier child that has the same id, so a lookup by id on root finds only the
     * newest view.
     */
    private fun child(id: Int = 1) = TextView(context).also {
        it.id = id
        root.removeView(root.findViewById(id))
        root.addView(it)
    }

    @Test
    fun viewHandlerForgetsItsViewsAtOnDestroy() {
        val first = child()
        val firstRw = child(2)
        val handler = object : AbstractViewHandler<Unit>() {
            override fun onViewCreated() {}
            override fun onReset() {}
            override fun onSubmit(data: Unit) = true
        }
        handler.onAttachedView(root)
        val text by handler.bindView<TextView>(1)
        val rw by handler.bindRWView<TextView>(2)
        assertSame(first, text)
        assertSame(firstRw, rw)
        val second = child()
        val secondRw = child(2)
        // Still the first view: the delegate cached it on the first read and doesn't search again.
        assertSame(first, text)
        handler.onDetachedView()
        // Detaching cleared the cache, so after attaching again both delegates find the
        // replacement views.
        handler.onAttachedView(root)
        assertSame(second, text)
        assertSame(secondRw, rw)
        handler.setOnClickListener({ clicks += it }, 1)
        second.performClick()
        assertEquals(listOf(second), clicks)
    }

    @Test
    fun presenterKeepsItsViewsWithNoLifecycle() {
        val presenter = object : AbstractPWPresenter<Unit>() {
            override fun getType() = 0
        }
        val text by presenter.bindView<TextView>(1)
        var rw by presenter.bindRWView<TextView>(1)
        // Reading before any attach throws IllegalStateException, since there is no root to search
        // yet.
        assertThrows(IllegalStateException::class.java) { text }
        val first = child()
        presenter.onAttachedView(root)
        assertSame(first, text)
        assertSame(first, rw)
        presenter.setOnClickListener({ clicks += it }, 1)
        first.performClick()
        child()
        presenter.onDetachedView()
        // Detaching the presenter keeps its cache, so the replaced first view is still returned.
        assertSame(first, text)
        val other = TextView(context)
        // The read-write delegate accepts an assigned view, and later reads return it.
        rw = other
        assertSame(other, rw)
        assertEquals(listOf(first), clicks)
    }
}
