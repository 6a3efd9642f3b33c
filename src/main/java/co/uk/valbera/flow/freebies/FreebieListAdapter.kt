/*
 * Feeds a RecyclerView from an in-memory RealmList that mixes FreebieWrapper rows with RealmString
 * spacer rows and Category header rows. Callers fill it through refresh or
 * refreshWrappersFromFreebies, which replace the whole list, or change it through removeAt and
 * refreshItem. Row layout follows the attached GridLayoutManager: a span count of one inflates
 * list rows, and any other count inflates grid rows. onBindViewHolder then binds each row by the
 * type of its list element. Taps on a freebie card or on its rating go to onClickListener, with a
 * flag telling which one was tapped.
 */
package co.uk.valbera.flow.freebies

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.valbera.R
import co.uk.valbera.extension.dpToPx
import co.uk.valbera.extension.getScreenWidth
import co.uk.valbera.extension.showDaysAgo
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.model.Category
import co.uk.valbera.model.Freebie
import co.uk.valbera.model.FreebieWrapper
import co.uk.valbera.model.RealmString
import co.uk.valbera.view.FontTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults

/**
 * categoryId picks which featured badge shows and filters the count in getNextBatchOffset. When
 * todayFreebies is true, no row shows the New badge.
 */
open class FreebieListAdapter(
    private val context: Context,
    private val categoryId: Int = -1,
    val onClickListener: (Freebie?, Boolean) -> Unit,
    private val todayFreebies: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_GRID = 0
        const val VIEW_LIST = 1
        const val VIEW_HEADER = 2
        const val VIEW_EMPTY = 3
    }

    /**
     * Set in onAttachedToRecyclerView. It stays null before then, or when the manager is not a
     * GridLayoutManager, and in that case getItemViewType returns VIEW_GRID.
     */
    var layoutManager: GridLayoutManager? = null
        private set

    /**
     * Holds rows of several RealmObject types, which onBindViewHolder tells apart with is-checks.
     * Only FreebieWrapper rows count as freebies.
     */
    val list = RealmList<RealmObject>()

    /**
     * Screen width divided by the grid_rows integer, less 8dp. For example, a 1080px screen,
     * grid_rows 2 and 8dp equal to 21px give 540 - 21 = 519px per image.
     */
    private val gridImageHeight = getScreenWidth() / context.resources.getInteger(R.integer.grid_rows) - context.dpToPx(8)

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card = itemView.findViewById<CardView>(R.id.card)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val title = itemView.findViewById<FontTextView>(R.id.title)
        val rating = itemView.findViewById<FontTextView>(R.id.rating)
        val badgeFeatured = itemView.findViewById<View>(R.id.featured)
        val badgeNew = itemView.findViewById<View>(R.id.new_)
        val category = itemView.findViewById<FontTextView?>(R.id.category)

        init {
            card.setOnClickListener {
                // adapterPosition is -1 while the holder is not bound to a row, so this range
                // check keeps a stray tap from indexing the list.
                if (adapterPosition >= 0 && adapterPosition < itemCount) {
                    val item = list[adapterPosition]

                    // A spacer or header row gives a null freebie; false marks a card tap.
                    onClickListener.invoke((item as? FreebieWrapper)?.freebie, false)
                }
            }

            rating.setOnClickListener {
                if (adapterPosition >= 0 && adapterPosition < itemCount) {
                    val item = list[adapterPosition]

                    // true tells the listener that the rating, which carries the favorite icon,
                    // was tapped.
                    onClickListener.invoke((item as? FreebieWrapper)?.freebie, true)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when(viewType) {
            VIEW_LIST -> R.layout.item_freebie_list
            VIEW_HEADER -> R.layout.item_freebie_today_header
            VIEW_EMPTY -> R.layout.empty
            else -> R.layout.item_freebie_grid
        }
        // Inflating with a null parent drops the root's XML layout params, so onBindViewHolder
        // sets layoutParams on every row it binds.
        val view = LayoutInflater.from(parent.context).inflate(layout, null)

        return when(viewType) {
            VIEW_HEADER -> object : RecyclerView.ViewHolder(view) {}
            VIEW_EMPTY -> object : RecyclerView.ViewHolder(view) {}
            else -> ItemHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Spacer rows get a fixed 4dp height, which replaces whatever height a recycled holder
        // had.
        if (list[position] is RealmString) {
            // Thin spacer row
            holder.itemView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, context.dpToPx(4))
        } else if (list[position] is Category) {
            holder.itemView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            val textView: FontTextView? = holder.itemView.findViewById(R.id.headerDateAdded)
            if (textView != null) {
                // A missing date gives empty text. Rows without a headerDateAdded view are left as
                // they are.
                textView.text = (list[position] as? Category)?.date?.showDaysAgo(textView.context) ?: ""
            }
        } else {
            // Any other element is taken to be a FreebieWrapper inside an ItemHolder; any other
            // type throws a ClassCastException here.
            val item = holder as ItemHolder
            holder.itemView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            // Only an image whose layout params are LinearLayout params gets the fixed grid
            // height; other images keep their own.
            if (item.image.layoutParams is LinearLayout.LayoutParams) {
                item.image.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, gridImageHeight)
            }

            val wrapper = list[position] as FreebieWrapper
            Glide.with(context)
                .load(wrapper.freebie?.imageUrl ?: "")
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(item.image)

            item.title.text = wrapper.freebie?.title ?: ""
            item.rating.text = wrapper.freebie?.rating?.toString() ?: ""

            if (wrapper.freebie?.isFavorite == true) {
                item.rating.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_favorite_20dp_checked, 0, 0, 0)
                item.rating.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            } else {
                item.rating.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_favorite_20dp, 0, 0, 0)
                item.rating.setTextColor(ContextCompat.getColor(context, R.color.textSecondary))
            }

            // Any negative categoryId is passed on as -1.
            item.badgeFeatured.visibility = if (wrapper.freebie?.featuredInCategory(if (categoryId < 0) -1 else categoryId) == true) View.VISIBLE else View.GONE
            // New shows only when the freebie is new, is not featured, and the adapter is not for
            // today's freebies. A visible featured badge always hides it.
            item.badgeNew.visibility = if (todayFreebies || (item.badgeFeatured.visibility == View.VISIBLE) || wrapper.freebie?.isNew() != true) View.GONE else View.VISIBLE

            // A row layout without a category view skips this.
            item.category?.text = getCategories(wrapper.freebie?.categoryIdArray())
        }
    }

    /**
     * Returns empty text outside MainActivity, or for null or empty ids. Otherwise each id is
     * looked up in the activity's categories and the names are joined with commas in id order.
     * Unknown ids are skipped, so ids [3, 7] where only 3 is named Food give "Food".
     */
    private fun getCategories(categoryIds: Array<Int>?): String {
        if (categoryIds != null && categoryIds.isNotEmpty() && context is MainActivity) {
            val sb = StringBuilder()

            categoryIds.indices.forEach {
                val item = context.categories?.firstOrNull { category ->
                    category.id == categoryIds[it]
                }?.name

                if (item != null) {
                    if (sb.isNotEmpty()) {
                        sb.append(", ")
                    }

                    sb.append(item)
                }
            }

            return sb.toString()
        }

        return ""
    }

    override fun getItemCount() = list.size

    /**
     * Only list or grid types come from here, so rows switch layout only after they are rebound
     * under a new span count.
     */
    override fun getItemViewType(position: Int) =
            if (layoutManager?.spanCount == 1) {
                VIEW_LIST
            } else {
                VIEW_GRID
            }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        layoutManager = recyclerView.layoutManager as? GridLayoutManager
    }

    /**
     * Copies the results instead of holding them. A null argument leaves the adapter empty.
     */
    open fun refresh(list: RealmResults<FreebieWrapper>?) {
        this.list.clear()
        list?.let {
            this.list.addAll(it)
        }
        notifyDataSetChanged()
    }

    fun refreshWrappersFromFreebies(list: RealmResults<Freebie>?) {
        this.list.clear()
        list?.forEach {
            // Each freebie is wrapped with the all-category id and the default sort.
            this.list.add(FreebieWrapper(FreebieWrapper.CATEGORY_ID_ALL, FreebieWrapper.SORT_DEFAULT, it))
        }
        notifyDataSetChanged()
    }

    open fun refreshItem(freebiePosition: Int) {
        notifyItemChanged(freebiePosition)
    }

    /**
     * Counts freebie rows only, so spacer and header rows don't shift the offset. A negative mode
     * counts only freebies not featured in the raw categoryId, and a wrapper with a null freebie
     * is left out. For example, 10 wrappers with 3 featured give 7 in negative mode and 10
     * otherwise.
     */
    fun getNextBatchOffset(mode: Int) = if (mode < 0) list.count { it is FreebieWrapper && it.freebie?.featuredInCategory(categoryId) == false } else list.count { it is FreebieWrapper }

    fun removeAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
        // Rows from the removed index on are rebound so they show their shifted positions.
        notifyItemRangeChanged(position, list.size)
    }
}
