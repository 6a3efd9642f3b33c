/*
 * Shows freebies grouped by day, with sticky day headers, on top of the shared freebie list
 * adapter. refresh flattens the Realm results into a mixed list: a RealmString spacer, then for
 * each freebie a Category header when its day differs from the previous one, followed by its
 * FreebieWrapper. View types, span sizes and the sticky-header callbacks all decide by an entry's
 * type in that list, so adapter positions are offset from the result indexes. refreshItem maps a
 * result index back to its row. In a grid, headers span the full row, and a scroll listener hides
 * the inline header that the sticky one covers.
 */
package co.uk.valbera.flow.freebies

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.valbera.R
import co.uk.valbera.extension.dayOfYear
import co.uk.valbera.extension.showDaysAgo
import co.uk.valbera.model.Category
import co.uk.valbera.model.Freebie
import co.uk.valbera.model.FreebieWrapper
import co.uk.valbera.model.RealmString
import co.uk.valbera.view.FontTextView
import co.uk.valbera.view.HeaderItemDecoration

import io.realm.RealmResults

open class TodayFreebieListAdapter(
        private val context: Context, onClickListener: (freebie: Freebie?, isVoting: Boolean) -> Unit)
    : FreebieListAdapter(context, -1, onClickListener, true), HeaderItemDecoration.StickyHeaderInterface {
    /**
     * Walks back until it reaches a Category. For [spacer, header, A, B], item 3 checks 3, then 2,
     * then 1 and returns 1. Item 0 steps below zero and returns 0, the spacer.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var headerPosition = itemPosition
        while (!isHeader(headerPosition)) {
            headerPosition--
            if (headerPosition < 0) {
                headerPosition = 0
                break
            }
        }
        return headerPosition
    }

    override fun bindHeaderData(header: View, headerPosition: Int) {
        val text = header.findViewById<FontTextView>(R.id.headerTitle)
        // At position 0 this is the spacer, which is not a Category, so the text is empty.
        val category = list[headerPosition]
        text.text = if (category is Category) {
            category.date?.showDaysAgo(context) ?: ""
        } else ""
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return list[itemPosition] is Category
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_freebie_today_header
    }

    /**
     * Results dated day 10, day 10 and day 11 become [spacer, header10, w0, w1, header11, w2]. The
     * spacer is always first, and the first freebie always gets a header.
     */
    override fun refresh(list: RealmResults<FreebieWrapper>?) {
        this.list.clear()
        this.list.add(RealmString())

        // Here i indexes the query results, not this.list, so i - 1 is the previous freebie and
        // never a header.
        list?.forEachIndexed { i, freeWrap ->
            var showHeader = i == 0
            if (!showHeader) {
                val dayOfYear = freeWrap.freebie?.date?.dayOfYear()
                val dayOfYearPrev = list[i - 1]?.freebie?.date?.dayOfYear()
                if (dayOfYear != dayOfYearPrev) {
                    showHeader = true
                }
            }

            if (showHeader) {
                this.list.add(Category().apply {
                    date = freeWrap.freebie?.date
                })
            }

            this.list.add(freeWrap)
        }

        notifyDataSetChanged()
    }

    /**
     * freebiePosition counts wrappers only, so the spacer and headers are skipped while counting.
     * With the list above, freebiePosition 2 matches at i = 5. Because forEachIndexed is inline,
     * return leaves refreshItem itself.
     */
    override fun refreshItem(freebiePosition: Int) {
        var counter = -1
        list.forEachIndexed { i, it ->
            if (it is FreebieWrapper) {
                counter++
                if (counter == freebiePosition) {
                    notifyItemChanged(i)
                    return
                }

                if (counter > freebiePosition) {
                    return
                }
            }
        }
    }

    /**
     * Entries that are neither the spacer nor a header are wrappers, and the parent adapter
     * chooses their type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position]) {
            // top spacer item
            is RealmString -> VIEW_EMPTY
            // day header item
            is Category -> VIEW_HEADER
            else -> super.getItemViewType(position)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Nothing is set up when the parent has no grid layout manager.
        layoutManager?.also { layoutManager ->
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Headers take the whole row when there are several columns; the spacer and
                    // freebies take one cell.
                    if (list[position] is Category && layoutManager.spanCount > 1) {
                        return layoutManager.spanCount
                    }
                    return 1
                }
            }
            // The first visible item is only partly shown when it differs from the first
            // completely visible one. A header in that place is made INVISIBLE so it does not
            // appear twice under the sticky header. All other visible headers are set back to
            // VISIBLE, because rows are recycled.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val firstVisibleItemPositionComplete = layoutManager.findFirstCompletelyVisibleItemPosition()
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                        if (isHeader(i)) {
                            layoutManager.findViewByPosition(i)?.visibility =
                                    if (i == firstVisibleItemPosition
                                            && firstVisibleItemPosition != firstVisibleItemPositionComplete) {
                                        View.INVISIBLE
                                    } else {
                                        View.VISIBLE
                                    }

                        }
                    }
                }
            })
        }
    }
}
