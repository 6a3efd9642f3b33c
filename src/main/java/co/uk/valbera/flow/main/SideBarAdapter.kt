/*
 * Shows a list of categories, each row with its name and count, and highlights the row whose id
 * matches the chosen id. refresh copies query results into the adapter's own list and
 * selectCategory changes the highlight, and both redraw every row. A tap on a row hands that row's
 * category to the listener given at construction.
 */
package co.uk.valbera.flow.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import co.uk.valbera.R
import co.uk.valbera.model.Category

import io.realm.RealmList
import io.realm.RealmResults

import kotlinx.android.synthetic.main.item_side_bar.view.*

class SideBarAdapter(internal val onClickListener: (category: Category?) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mList: RealmList<Category> = RealmList()
    // Id of the highlighted row. It is -1 until selectCategory is called, so no row matches unless
    // a category has id -1.
    private var mSelectedCategoryId = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_side_bar, null)
        return ItemHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows are inflated without a parent, which drops the layout's root params, so full width
        // and content height are set here on each bind.
        holder.itemView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        val item = mList[position]
        holder.itemView.setBackgroundResource(if (item != null && mSelectedCategoryId == item.id) R.drawable.bck_item_dark_selected else R.drawable.bck_item_dark)
        holder.itemView.nameTv.text = item?.name ?: ""
        holder.itemView.countTv.text = item?.count?.toString() ?: ""
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun refresh(list: RealmResults<Category>) {
        mList.let {
            it.clear()
            it.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun selectCategory(categoryId: Int) {
        mSelectedCategoryId = categoryId
        notifyDataSetChanged()
    }

    inner class ItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                onClickListener(mList[adapterPosition])
            }
        }

    }

}
