/*
 * Draws a sticky section header over a RecyclerView. On each frame, onDrawOver finds the top
 * visible row, asks the listener for that row's header, lays it out at the list's width and draws
 * it at the top. The header is shifted up when the next header row reaches it. The touch listener
 * from init reads the height that the last layOut stored.
 */
package co.uk.valbera.view

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the top row's section stuck to the top of the list, where the next section's
 * header pushes it up as it arrives. Taps on the stuck header don't reach the rows under it.
 */
class HeaderItemDecoration(recyclerView: RecyclerView, private val listener: StickyHeaderInterface) :
    RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        /** The position of the header of the item's section. */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        fun getHeaderLayout(headerPosition: Int): Int

        fun bindHeaderData(header: View, headerPosition: Int)

        fun isHeader(itemPosition: Int): Boolean
    }

    /**
     * Stays 0 until the first draw, so until then only touches at y 0 or above are intercepted.
     */
    private var mStickyHeaderHeight = 0
    private var mHeader: View? = null
    private var mHeaderLayout = 0

    init {
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Returning true sends the gesture to the listener's empty onTouchEvent, so rows under
            // the band never get it. The band is always the header's full height, even while the
            // header is pushed partly off.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = e.y <= mStickyHeaderHeight
        })
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        // A row that is being removed has no adapter position, so nothing is drawn in that frame.
        if (topChildPosition == RecyclerView.NO_POSITION) return

        val headerPosition = listener.getHeaderPositionForItem(topChildPosition)
        // Inflated once per layout and bound again each frame.
        val layout = listener.getHeaderLayout(headerPosition)
        val header = mHeader?.takeIf { mHeaderLayout == layout }
            ?: LayoutInflater.from(parent.context).inflate(layout, parent, false).also {
                mHeader = it
                mHeaderLayout = layout
            }
        listener.bindHeaderData(header, headerPosition)
        layOut(parent, header)

        val childInContact = getChildInContact(parent, header.bottom)
        val pushedBy = childInContact?.takeIf { listener.isHeader(parent.getChildAdapterPosition(it)) }
        c.save()
        // Example: a 48 px header meeting a header row whose top is at 40 gives 40 - 48 = -8, so
        // the stuck header rises 8 px and its bottom meets the incoming header. A non-header row
        // in contact leaves the shift at 0.
        c.translate(parent.paddingLeft.toFloat(), pushedBy?.let { (it.top - header.height).toFloat() } ?: 0f)
        header.draw(c)
        c.restore()
    }

    private fun layOut(parent: ViewGroup, header: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // The height is unconstrained, so the header takes its wrapped height, while the width is
        // the list's exact width less its horizontal padding.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        header.measure(
            ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width),
            ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height)
        )
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        mStickyHeaderHeight = header.measuredHeight
    }

    private fun getChildInContact(parent: RecyclerView, contactPoint: Int): View? =
        (0 until parent.childCount).map { parent.getChildAt(it) }
            .firstOrNull { it.bottom > contactPoint && it.top <= contactPoint }
}
