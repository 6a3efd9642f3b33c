/*
 * Stand-in for the SwipyRefreshLayout library, which no registry here serves: a pull down while
 * its list is at the top reports TOP, a pull up while the list is at its end reports BOTTOM, and a
 * spinner in the first scheme colour shows at that edge while isRefreshing.
 */
package com.omadahealth.github.swipyrefreshlayout.library

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import kotlin.math.abs

enum class SwipyRefreshLayoutDirection { TOP, BOTTOM }

open class SwipyRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnRefreshListener {
        fun onRefresh(direction: SwipyRefreshLayoutDirection)
    }

    private val mIndicator = ProgressBar(context)
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val mTriggerDistance = 64 * resources.displayMetrics.density
    private var mListener: OnRefreshListener? = null
    private var mDownY = 0f
    private var mDirection: SwipyRefreshLayoutDirection? = null
    private var mLastDirection = SwipyRefreshLayoutDirection.TOP

    var isRefreshing = false
        set(refreshing) {
            // Setting the flag shows or hides the spinner at once, with none of the library's grow
            // and shrink animation.
            field = refreshing
            val size = (40 * resources.displayMetrics.density).toInt()
            val edge = if (mLastDirection == SwipyRefreshLayoutDirection.BOTTOM) Gravity.BOTTOM else Gravity.TOP
            mIndicator.layoutParams = LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or edge)
            mIndicator.visibility = if (refreshing) VISIBLE else GONE
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Added last, so the spinner is drawn over the list.
        mIndicator.visibility = GONE
        addView(mIndicator)
    }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        mListener = listener
    }

    /**
     * Only the first colour tints the spinner, while the library's progress drawable cycles
     * through every scheme colour.
     */
    fun setColorSchemeResources(@ColorRes vararg colorResIds: Int) {
        colorResIds.firstOrNull()?.let {
            mIndicator.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context, it))
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isEnabled && !isRefreshing && track(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing) return false
        if (track(ev) && ev.actionMasked == MotionEvent.ACTION_UP && abs(ev.y - mDownY) >= mTriggerDistance) {
            mLastDirection = mDirection!!
            mDirection = null
            isRefreshing = true
            mListener?.onRefresh(mLastDirection)
        }
        return true
    }

    /** Follows the finger; true once it pulls the list past one of its ends. */
    private fun track(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mDownY = ev.y
                mDirection = null
            }
            MotionEvent.ACTION_MOVE -> if (mDirection == null) mDirection = pullDirection(ev.y - mDownY)
            MotionEvent.ACTION_CANCEL -> mDirection = null
        }
        return mDirection != null
    }

    // A pull down counts only when the list cannot scroll further up, a pull up only at its end.
    private fun pullDirection(dy: Float): SwipyRefreshLayoutDirection? {
        val list = getChildAt(0) ?: return null
        return when {
            dy > mTouchSlop && !list.canScrollVertically(-1) -> SwipyRefreshLayoutDirection.TOP
            dy < -mTouchSlop && !list.canScrollVertically(1) -> SwipyRefreshLayoutDirection.BOTTOM
            else -> null
        }
    }
}
