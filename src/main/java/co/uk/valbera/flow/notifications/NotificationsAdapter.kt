/*
 * Lists categories as checkbox rows under a header button that selects or deselects them all. Row
 * 0 is always the header, so each category sits at its list index plus one, both when binding and
 * when a row is tapped. Taps are not applied here but go to the two listeners. At each bind the
 * header's label and the boolean tag on its button are worked out again from the subscription
 * flags.
 */
package co.uk.valbera.flow.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import co.uk.valbera.R
import co.uk.valbera.model.Category

import io.realm.OrderedCollectionChangeSet
import io.realm.RealmList
import io.realm.RealmResults

import kotlinx.android.synthetic.main.item_notification.view.*
import kotlinx.android.synthetic.main.item_notification_all.view.*

class NotificationsAdapter(
        internal val selectAllListener: (select: Boolean) -> Unit,
        internal val onChangeListener: (category: Category?, checkBox: AppCompatCheckBox) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList: RealmList<Category> = RealmList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(if (viewType == VIEW_ALL) R.layout.item_notification_all else R.layout.item_notification, null)
        return if (viewType == VIEW_ALL) AllHolder(itemView) else ItemHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // Position 0 is the select-all header, categories follow shifted by one
        if (position == 0) {
            val allHolder = holder as AllHolder
            val button = allHolder.itemView.button
            val categoriesCount = mList.size
            // The header shows deselect-all only when every category is subscribed. With 3
            // categories and 2 subscribed it shows select-all and tags false. An empty list counts
            // as all subscribed.
            val selectedCategoriesCount = mList.count { it.notificationSubscribed }
            if (categoriesCount == selectedCategoriesCount) {
                button.setText(R.string.deselect_all)
                button.tag = true
            } else {
                button.setText(R.string.select_all)
                button.tag = false
            }
        } else {
            val itemHolder = holder as ItemHolder
            val item = mList[position - 1]
            itemHolder.itemView.categoryCb.isChecked = item?.notificationSubscribed ?: false
            itemHolder.itemView.categoryCb.text = item?.name ?: ""
            // The last category sits at itemCount - 1, which equals mList.size. With 3 categories
            // that is position 3, whose divider is hidden.
            itemHolder.itemView.divider.visibility = if (position == itemCount - 1) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return mList.size + 1
    }

    fun refresh(list: RealmResults<Category>, changeSet: OrderedCollectionChangeSet) {
        // With exactly one changed entry and no insertions or deletions, only the header and that
        // row are redrawn. The index is shifted by one past the header. Any other change set
        // rebuilds the list and redraws everything.
        if (changeSet.changes.size == 1 && changeSet.insertions.isEmpty() && changeSet.deletions.isEmpty()) {
            notifyItemChanged(0)
            // mList is not rebuilt on this path, so the two rows are rebound from the Category
            // objects it already holds.
            notifyItemChanged(changeSet.changes[0] + 1)
        } else {
            mList.let {
                it.clear()
                it.addAll(list)
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_ALL else VIEW_ITEM
    }

    inner class ItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        init {
            itemView.categoryLayout.setOnClickListener {
                val category = mList[adapterPosition - 1]
                // Passes the row's checkbox so the listener can change its state directly.
                onChangeListener(category, itemView.categoryCb)
            }
        }

    }

    inner class AllHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        init {
            itemView.button.setOnClickListener {
                // The tag set at bind says whether all are subscribed. A true tag asks to
                // deselect, and a false or unset tag asks to select.
                val select = it.tag != true
                selectAllListener(select)
            }
        }

    }

    companion object {

        /**
         * View types: 0 for the header at position 0, 1 for every category row.
         */
        const val VIEW_ALL = 0
        const val VIEW_ITEM = 1

    }

}
