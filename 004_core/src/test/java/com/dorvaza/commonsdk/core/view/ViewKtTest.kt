/*
 * Tests the view-binding delegates on an activity, a fragment and a plain root view with an
 * optional lifecycle. Each delegate caches the view it first finds and drops that cache when its
 * lifecycle is destroyed, and bindRWView also accepts assigned views. The activity content is a
 * FrameLayout with id 10 whose children come from child, and click listeners record each clicked
 * view in clicks.
 */
package com.dorvaza.commonsdk.core.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.dorvaza.commonsdk.core.ktx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewKtTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val root = FrameLayout(activity).also {
        // The fragment test adds its fragment into this container by that id.
        it.id = 10
        activity.setContentView(it)
    }
    private val clicks = mutableListOf<View>()

    private fun child(id: Int = 1) = TextView(activity).also {
        it.id = id
        root.removeView(root.findViewById(id))
        root.addView(it)
    }

    @Test
    fun activityForgetsItsViewsAtOnDestroy() {
        val first = child()
        val firstRw = child(2)
        val text by activity.bindView<TextView>(1)
        var rw by activity.bindRWView<TextView>(2)
        assertSame(first, text)
        assertSame(firstRw, rw)
        val second = child()
        assertSame(first, text)
        // Destroying the activity drops the cache, so the next read finds the replacement.
        controller.pause().stop().destroy()
        assertSame(second, text)
        val other = TextView(activity)
        rw = other
        assertSame(other, rw)
        activity.setOnClickListener({ clicks += it }, 1)
        // The top-level overload takes the views themselves rather than ids.
        setOnClickListener({ clicks += it }, firstRw)
        second.performClick()
        firstRw.performClick()
        assertEquals(listOf(second, firstRw), clicks)
    }

    @Test
    fun fragmentForgetsItsViewsAtOnDestroy() {
        val fragment = Fragment(android.R.layout.simple_list_item_1)
        activity.supportFragmentManager.beginTransaction().add(10, fragment).commitNow()
        val text by fragment.bindView<TextView>(android.R.id.text1)
        var rw by fragment.bindRWView<TextView>(android.R.id.text1)
        // The fragment's layout root is the TextView with id text1, so the bound view is the
        // fragment's own view.
        assertSame(fragment.requireView(), text)
        assertSame(text, rw)
        fragment.setOnClickListener({ clicks += it }, android.R.id.text1)
        text.performClick()
        assertEquals(listOf(text), clicks)
        val other = TextView(activity)
        rw = other
        assertSame(other, rw)
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // After removal, the assigned view no longer counts and reading throws.
        assertThrows(IllegalStateException::class.java) { rw }
    }

    @Test
    fun plainBindingKeepsItsCacheOnTheRootViewTag() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val first = child()
        val text by bindView<TextView>({ root }, 1, { owner.lifecycle })
        assertSame(first, text)
        // The plain binding keeps its cache in a tag on the root view under key_view_model.
        assertNotNull(root.getTag(R.id.key_view_model))
        val second = child()
        assertSame(first, text)
        // ON_DESTROY on the supplied lifecycle drops that cache.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertSame(second, text)
        val missing by bindRWView<TextView>({ root }, 3)
        // A missing id throws with a message naming the id.
        assertEquals("Can't find view with ID 3", assertThrows(IllegalStateException::class.java) { missing }.message)
    }
}
