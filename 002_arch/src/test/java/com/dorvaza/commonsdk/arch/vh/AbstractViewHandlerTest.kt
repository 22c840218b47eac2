/*
 * Tests the view handler's own lifecycle. Attaching a ready view takes it to STARTED, the host's
 * onResume, onPause, onStop and onStart calls move it on, and detaching destroys it. When attached
 * to a ViewStub or ViewStubCompat, the handler waits for the stub to inflate. It then switches to
 * the inflated view and runs its creation callbacks at whatever state the host has reached. The
 * inner Handler logs those callbacks with the current state and the view's class.
 */
package com.dorvaza.commonsdk.arch.vh

import android.app.Activity
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.ViewStubCompat
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleEventObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbstractViewHandlerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    inner class Handler : AbstractViewHandler<String>() {
        override fun onPreViewCreated() {
            super.onPreViewCreated()
            events += "pre ${lifecycle.currentState}"
        }

        override fun onViewCreated() {
            events += "created ${lifecycle.currentState} ${view.javaClass.simpleName}"
        }

        override fun onReset() {}

        override fun onSubmit(data: String) = true
    }

    @Test
    fun runsItsLifecycleOnAView() {
        val handler = Handler()
        val view = TextView(activity)
        handler.onAttachedView(view)
        // The observer is added after attaching, so the registry first replays ON_CREATE and
        // ON_START to bring it up to STARTED.
        handler.lifecycle.addObserver(LifecycleEventObserver { _, event -> events += event.name })
        handler.onResume()
        handler.onPause()
        handler.onStop()
        handler.onStart()
        handler.onDetachedView()
        assertNull(handler.view)
        // Both callbacks run at CREATED during attaching. Detaching from STARTED yields ON_STOP
        // then ON_DESTROY, with no ON_PAUSE, since the handler wasn't resumed.
        assertEquals(listOf("pre CREATED", "created CREATED TextView", "ON_CREATE", "ON_START", "ON_RESUME",
                "ON_PAUSE", "ON_STOP", "ON_START", "ON_STOP", "ON_DESTROY"), events)
        handler.onAttachedView(view)
        // A destroyed handler accepts a new view and comes back to STARTED.
        assertEquals(State.STARTED, handler.lifecycle.currentState)
    }

    @Test
    fun waitsForAStubToInflate() {
        val parent = FrameLayout(activity)
        for (stub in listOf(ViewStub(activity), ViewStubCompat(activity, null).apply { tag = "tag" })) {
            (stub as? ViewStub)?.layoutResource = android.R.layout.simple_list_item_1
            (stub as? ViewStubCompat)?.layoutResource = android.R.layout.simple_list_item_1
            parent.addView(stub)
            val handler = Handler()
            handler.onAttachedView(stub)
            // Until inflation, the handler's view is the stub itself and its lifecycle stays
            // INITIALIZED, with no callbacks yet.
            assertSame(stub, handler.view)
            assertEquals(State.INITIALIZED, handler.lifecycle.currentState)
            val inflated: View = (stub as? ViewStub)?.inflate() ?: (stub as ViewStubCompat).inflate()
            assertSame(inflated, handler.view)
            // The stub's tag carries over to the inflated view: null for ViewStub, "tag" for
            // ViewStubCompat.
            assertEquals(stub.tag, inflated.tag)
            assertEquals(State.STARTED, handler.lifecycle.currentState)
        }
        // Each stub gives one pre entry and one created entry, both at CREATED.
        assertEquals(List(2) { listOf("pre CREATED", "created CREATED TextView") }.flatten(), events)
    }

    @Test
    fun stubInflatedAfterTheHostResumedStaysResumed() {
        val parent = FrameLayout(activity)
        for (stub in listOf(ViewStub(activity), ViewStubCompat(activity, null))) {
            (stub as? ViewStub)?.layoutResource = android.R.layout.simple_list_item_1
            (stub as? ViewStubCompat)?.layoutResource = android.R.layout.simple_list_item_1
            parent.addView(stub)
            val handler = Handler()
            handler.onAttachedView(stub)
            handler.onStart()
            handler.onResume()
            handler.lifecycle.addObserver(LifecycleEventObserver { _, event -> events += event.name })
            // Drops whatever the new observer logged on being added, leaving only what inflation
            // produces.
            events.clear()
            (stub as? ViewStub)?.inflate() ?: (stub as ViewStubCompat).inflate()
            // Host calls made before inflation take effect: both callbacks already see RESUMED,
            // and no lifecycle events appear after them.
            assertEquals(listOf("pre RESUMED", "created RESUMED TextView"), events)
            assertEquals(State.RESUMED, handler.lifecycle.currentState)
        }
    }

    @Test
    fun detachedBeforeItWasAttached() {
        val handler = Handler()
        handler.onResume()
        handler.onDetachedView()
        assertNull(handler.view)
        // With no view ever attached, view stays null and requireView throws; the earlier onResume
        // logs nothing.
        assertThrows(IllegalStateException::class.java) { handler.requireView() }
        assertEquals(emptyList<String>(), events)
    }
}
