/*
 * Robolectric tests that drive a ViewPagerAdapter subclass through instantiateItem, setPrimaryItem
 * and destroyItem, then check the ViewHolder each call returns. Pages gives six positions whose
 * views are a ViewStubCompat, a ViewStub or plain Views, each paired with a Handler whose
 * lifecycle state the tests read. The tests expect stubs to be inflated into the container, each
 * view tagged from the container id and its position, holders pooled after destroyItem, and views
 * kept strongly or weakly as isWeakReferenceCache says.
 */
package com.dorvaza.commonsdk.core.widget

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.ViewStubCompat
import androidx.lifecycle.Lifecycle.State
import com.dorvaza.commonsdk.core.widget.ViewPagerAdapter.ViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewPagerAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The id 9 shows up in the expected tags, as in android:switcher:9:2 for position 2.
     */
    private val container = FrameLayout(context).apply { id = 9 }

    class Handler : ViewPagerAdapter.AbstractViewHandler<String>() {
        override fun onViewCreated() {}
    }

    class Pages : ViewPagerAdapter() {
        override fun getCount() = 6

        // Page 0 is a ViewStubCompat with a tag of its own, page 1 a ViewStub, the others plain views.
        override fun onCreateView(container: ViewGroup, position: Int): View = when (position) {
            0 -> ViewStubCompat(container.context, null).apply { layoutResource = android.R.layout.simple_list_item_1 }
            1 -> ViewStub(container.context).apply { layoutResource = android.R.layout.simple_list_item_1 }
            else -> View(container.context)
        }

        override fun onCreateViewHandler(container: ViewGroup, position: Int) = Handler()
    }

    private fun Pages.page(position: Int) = instantiateItem(container, position) as ViewHolder

    private fun ViewHolder.state() = viewHandler.lifecycle.currentState

    @Test
    fun pagesRunThroughTheirHandlersAndArePooled() {
        val adapter = Pages()
        val stubPage = adapter.page(0)
        val page = adapter.page(2)
        // The stub is expected to be replaced by its inflated layout, a TextView placed straight
        // into the container.
        val inflated = stubPage.viewHandler.getView() as TextView
        assertSame(container, inflated.parent)
        assertEquals("android:switcher:9:0", inflated.tag)
        assertEquals("android:switcher:9:2", page.viewHandler.getView().tag)
        adapter.setPrimaryItem(container, 0, stubPage)
        adapter.setPrimaryItem(container, 2, page)
        // After two primary items are set, the earlier one is expected to drop back to STARTED
        // while the latest is RESUMED.
        assertEquals(listOf(State.STARTED, State.RESUMED), listOf(stubPage.state(), page.state()))
        adapter.destroyItem(container, 0, stubPage)
        assertEquals(State.DESTROYED, stubPage.state())
        assertNull(inflated.parent)
        // The destroyed holder is expected to come back from the pool for a new position, keeping
        // its inflated view but taking the new position's tag.
        val reused = adapter.page(3)
        assertSame(stubPage, reused)
        assertSame(inflated, reused.viewHandler.getView())
        assertEquals("android:switcher:9:3", inflated.tag)
        assertEquals(State.STARTED, reused.state())
    }

    @Test
    fun poolKeepsFiveHoldersWithTheirViewsHeldStrongly() {
        val adapter = Pages().apply { isWeakReferenceCache = false }
        val holders = (0 until 6).map { adapter.page(it) }
        holders.forEachIndexed { position, holder -> adapter.destroyItem(container, position, holder) }
        val views = holders.map { it.view }
        assertEquals(0, container.childCount)
        // With strong caching the holders drop their viewRef after destroyItem yet still hold
        // their views, so views is read after the destroy loop.
        assertEquals(List(6) { null }, holders.map { it.viewRef })
        val again = (0 until 6).map { adapter.page(it) }
        // Only five of the six pooled holders come back, and sets are compared so the order they
        // come back in is not checked.
        assertEquals(holders.take(5).toSet(), again.take(5).toSet())
        assertEquals(views.take(5).toSet(), again.take(5).map { it.view }.toSet())
        assertFalse(again[5] in holders)
    }

    @Test
    fun weakCacheReusesAViewUntilItIsCollected() {
        val adapter = Pages()
        val holder = adapter.page(1)
        val view = holder.viewHandler.getView()
        adapter.destroyItem(container, 1, holder)
        assertNull(holder.view)
        assertSame(view, adapter.page(1).view)
        adapter.destroyItem(container, 1, holder)
        // Clearing the weak reference acts as if the view had been collected, so the same holder
        // is expected to build a new view.
        holder.viewRef?.clear()
        val fresh = adapter.page(1)
        assertSame(holder, fresh)
        assertNotSame(view, fresh.viewHandler.getView())
    }
}
