/*
 * Base PagerAdapter that pools page holders and gives each page its own lifecycle. instantiateItem
 * takes a holder from the pool or builds one, adds its view to the container, then lets the
 * holder's handler create a LifecycleRegistry, inflate a stub if needed and move to STARTED.
 * setPrimaryItem pauses the previous primary handler and resumes the new one. destroyItem removes
 * the view, keeps it weakly or strongly on the holder, stops and destroys the handler, and returns
 * the holder to the pool. Subclasses supply the views and handlers, and the holder itself is the
 * key the pager gets back.
 */
package com.dorvaza.commonsdk.core.widget

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.CallSuper
import androidx.appcompat.widget.ViewStubCompat
import androidx.core.util.Pools
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager.widget.PagerAdapter
import java.lang.ref.WeakReference

abstract class ViewPagerAdapter : PagerAdapter() {
    /**
     * acquire returns null when the pool is empty, and release drops the holder once five are
     * stored.
     */
    private val mViewHolderPools = Pools.SynchronizedPool<ViewHolder>(MAX_POOL_SIZE)
    /**
     * Compared by identity so that repeated calls for the same page only refresh data and do not
     * pause and resume it again.
     */
    private var mPrimaryViewHolder: ViewHolder? = null
    /**
     * WeakReference 方式会被一些情况下的 GC，需要处理无效引用的情况
     * Hard Reference 方式可能会因为某些情况下的内存泄漏，但是可以确保Reference的可用
     */
    var isWeakReferenceCache:Boolean = true

    /**
     * Calls arrive as onAttachedView first, then start, resume, pause and stop as the page
     * changes, and onDetachedView last.
     */
    interface ViewHandler<T> : LifecycleOwner {
        fun onAttachedView(view: View)

        fun getView(): View

        fun onStart()

        fun onResume()

        fun onPause()

        fun onStop()

        fun onDetachedView()

        fun setViewModel(viewModel: T)

        fun getViewModel(): T?
    }

    /**
     * After creation or recycling, at most one of view (strong) and viewRef (weak) is set,
     * depending on isWeakReferenceCache.
     */
    open class ViewHolder {
        var view: View? = null
        var viewRef: WeakReference<View>? = null
        var position = NO_POSITION
        lateinit var viewHandler: ViewHandler<*>

        /**
         * Overrides must call super, which detaches the handler and resets position to
         * NO_POSITION.
         */
        @CallSuper
        open fun onRecycle() {
            viewHandler.onDetachedView()
            position = NO_POSITION
        }
    }

    abstract class AbstractViewHandler<T> : ViewHandler<T>,
            ViewStub.OnInflateListener,
            ViewStubCompat.OnInflateListener {
        /**
         * The view is held only weakly, so getView throws once it is cleared or collected.
         */
        private var mViewRef: WeakReference<View>? = null
        private var mLifecycleRegistry: LifecycleRegistry? = null
        private var mViewModel: T? = null

        override fun getView(): View {
            return requireNotNull(mViewRef?.get())
        }

        override fun getLifecycle(): Lifecycle {
            return mLifecycleRegistry ?: throw IllegalArgumentException("lifecycle is null")
        }

        @SuppressLint("RestrictedApi")
        override fun onAttachedView(view: View) {
            // A fresh registry on each attach lets a pooled handler start again from INITIALIZED
            // after its earlier ON_DESTROY.
            mLifecycleRegistry = LifecycleRegistry(this)

            // A stub is inflated first; the inflated view is handled in onInflate
            if (view is ViewStub) {
                view.setOnInflateListener(this)
                // The listener runs inside inflate, so handleViewCreate finishes before
                // onAttachedView returns, and getView then yields the inflated view, not the stub.
                view.inflate()
            } else if (view is ViewStubCompat) {
                view.setOnInflateListener(this)
                view.inflate()
            } else {
                handleViewCreate(view)
            }
        }

        override fun onInflate(stub: ViewStub, inflated: View) {
            handleViewCreate(inflated)
        }

        override fun onInflate(stub: ViewStubCompat, inflated: View) {
            // Carries over the tag instantiateItem put on the stub; only the compat branch copies
            // it here.
            inflated.tag = stub.tag
            handleViewCreate(inflated)
        }

        /**
         * The reference is stored first so getView works inside onViewCreated, and ON_CREATE is
         * sent before it and start after it.
         */
        private fun handleViewCreate(view: View) {
            mViewRef = WeakReference(view)
            mLifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            onViewCreated()
            dispatchStart()
        }

        override fun onStart() {
            mLifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        override fun onResume() {
            mLifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        override fun onPause() {
            mLifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }

        override fun onStop() {
            mLifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        override fun onDetachedView() {
            // Stop comes before destroy, so the handler's onStop runs before ON_DESTROY.
            dispatchStop()
            mLifecycleRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            mViewRef?.clear()
            mViewRef = null
            mViewModel = null
        }

        override fun setViewModel(viewModel: T) {
            mViewModel = viewModel
        }

        override fun getViewModel(): T? {
            return mViewModel
        }

        /**
         * 分发view创建
         */
        protected abstract fun onViewCreated()

        protected open fun dispatchStart() {
            onStart()
        }

        protected open fun dispatchStop() {
            onStop()
        }
    }

    /**
     * The view gets its tag before addView, and addView comes before onAttachedView because
     * inflating a stub needs a parent.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewTag = makeViewTag(container, position)
        val viewHolder = createViewHolder(container, position)
        val view = checkNotNull(viewHolder.view)
        // For container id 7 and position 2 the tag is "android:switcher:7:2".
        view.tag = viewTag
        container.addView(view)
        viewHolder.viewHandler.onAttachedView(view)
        onBindViewHolder(container, position, viewHolder)
        return viewHolder
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val viewHolder = obj as ViewHolder
        // On the first call nothing is primary yet, so no page is paused and the new one is made
        // visible and resumed.
        if (viewHolder != mPrimaryViewHolder) {
            mPrimaryViewHolder?.viewHandler?.onPause()
            viewHolder.view?.visibility = View.VISIBLE
            viewHolder.viewHandler.onResume()
            onSetPrimaryViewHandler(container, position, viewHolder.viewHandler)
            mPrimaryViewHolder = viewHolder
        } else {
            /**
             * 正常主动刷新页面
             */
            onSetPrimaryViewHandler(container, position, viewHolder.viewHandler)
            if (LOG_DEBUG) {
                Log.i(TAG, "setPrimaryItem: just update viewHandler data")
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val viewHolder = obj as ViewHolder
        // For a stub page this removes the inflated view, since the stub has already been
        // replaced.
        container.removeView(viewHolder.viewHandler.getView())
        onRecycleViewHolder(container, position, viewHolder)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        val viewHolder = obj as ViewHolder
        // Matches against the handler's current view, so it throws if the handler has been
        // detached.
        return view == viewHolder.viewHandler.getView()
    }

    protected open fun makeViewTag(container: ViewGroup, position: Int): String {
        return "android:switcher:${container.id}:$position"
    }

    protected open fun createViewHolder(container: ViewGroup, position: Int): ViewHolder {
        // A pooled holder keeps its handler, and only its view may need rebuilding.
        var viewHolder = onAcquireViewHolder(container, position)
        if (viewHolder == null) {
            viewHolder = onCreateViewHolder(container, position).apply {
                view = onCreateView(container, position)
                viewHandler = onCreateViewHandler(container, position)
            }
        } else {
            // view is null in weak-cache mode; if the weak referent was collected, a new view is
            // made from onCreateView.
            if (viewHolder.view == null) {
                if (viewHolder.viewRef?.get() == null) {
                    viewHolder.apply {
                        view = onCreateView(container, position)
                    }
                } else {
                    // A cached view from a stub page is the inflated view, so the next attach
                    // skips stub inflation.
                    viewHolder.view = viewHolder.viewRef?.get()
                    if (LOG_DEBUG) {
                        Log.d(TAG, "createViewHolder: acquire view from viewRef")
                    }
                }
            } else {
                if (LOG_DEBUG) {
                    Log.d(TAG, "createViewHolder: acquire view from view")
                }
            }
            // Drops the weak reference so that a live holder keeps only its strong view.
            viewHolder.viewRef = null
        }

        return viewHolder.apply {
            // Set for new and pooled holders alike, replacing the NO_POSITION left by recycling.
            this.position = position
        }
    }

    protected open fun onAcquireViewHolder(container: ViewGroup, position: Int): ViewHolder? {
        return mViewHolderPools.acquire()
    }

    protected open fun onCreateViewHolder(container: ViewGroup, position: Int): ViewHolder {
        return ViewHolder()
    }

    protected abstract fun onCreateView(container: ViewGroup, position: Int): View

    protected abstract fun onCreateViewHandler(container: ViewGroup, position: Int): ViewHandler<*>

    protected open fun onBindViewHolder(container: ViewGroup, position: Int, viewHolder: ViewHolder) {}

    protected open fun onSetPrimaryViewHandler(container: ViewGroup, position: Int, viewHandler: ViewHandler<*>) {}

    protected open fun onRecycleViewHolder(container: ViewGroup, position: Int, viewHolder: ViewHolder) {
        // The view must be read before onRecycle, because onDetachedView clears the handler's
        // reference and getView would then throw.
        if(isWeakReferenceCache){
            // In weak mode the pooled view can be collected, while strong mode keeps it in memory
            // until reuse.
            viewHolder.view = null
            viewHolder.viewRef = WeakReference(viewHolder.viewHandler.getView())
        }else{
            viewHolder.view = viewHolder.viewHandler.getView()
            viewHolder.viewRef = null
        }
        viewHolder.onRecycle()
        // Released only after detaching, so a holder is back in the pool only once its lifecycle
        // is destroyed.
        onReleaseViewHolder(container, position, viewHolder)
    }

    protected open fun onReleaseViewHolder(container: ViewGroup, position: Int, viewHolder: ViewHolder) {
        mViewHolderPools.release(viewHolder)
    }

    companion object{
        private const val TAG = "ViewPagerAdapter"
        private const val LOG_DEBUG = false
        private const val NO_POSITION = -1
        private const val MAX_POOL_SIZE = 5
    }
}
