/*
 * Shows a bottom sheet with a grid/list choice and, outside today mode, a sort choice. The view
 * choice is read from shared preferences, written back there and reported through
 * onViewChangeListener. The sort choice starts from the sort argument and is only reported through
 * onSortChangeListener; it is not stored here. All setup runs in init, with each initial checked
 * state set before its listeners are attached.
 */
package co.uk.valbera.flow.freebies

import android.content.Context
import android.os.Bundle
import android.view.View
import co.uk.valbera.App
import co.uk.valbera.R
import co.uk.valbera.view.FontRadioButton
import co.uk.valbera.view.FontTextView
import com.google.android.material.bottomsheet.BottomSheetDialog

class FilterSheet constructor(
    context: Context,
    mode: Int,
    sort: Int,
    onViewChangeListener: (Int) -> Unit,
    onSortChangeListener: (Int) -> Unit
) : BottomSheetDialog(context) {

    /**
     * VIEW_* values are what is stored under the view-type preference key; SORT_* values are what
     * the sort callback receives.
     */
    companion object {
        const val VIEW_GRID = 0
        const val VIEW_LIST = 1

        const val SORT_DEFAULT = 0
        const val SORT_RECENT = 1
        const val SORT_POPULAR = 2
    }

    init {
        val view = layoutInflater.inflate(R.layout.sheet_freebie_list_filter, null)

        // view type

        when (App.instance.sp.getInt("Constants.Prefs.FREEBIE_LIST_VIEW_TYPE", VIEW_GRID)) {
            VIEW_LIST -> {
                view.findViewById<FontRadioButton>(R.id.list).isChecked = true
            }
            else -> {
                view.findViewById<FontRadioButton>(R.id.grid).isChecked = true
            }
        }

        // These listeners are attached only after the initial check, so restoring the saved state
        // neither fires the callback nor rewrites the preference. The isChecked test ignores the
        // call for the button being unchecked.
        view.findViewById<FontRadioButton>(R.id.grid).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                onViewChangeListener.invoke(VIEW_GRID)
                App.instance.sp.edit().putInt("Constants.Prefs.FREEBIE_LIST_VIEW_TYPE", VIEW_GRID).apply()
            }
        }
        view.findViewById<FontRadioButton>(R.id.list).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                onViewChangeListener.invoke(VIEW_LIST)
                App.instance.sp.edit().putInt("Constants.Prefs.FREEBIE_LIST_VIEW_TYPE", VIEW_LIST).apply()
            }
        }

        // sort

        if (mode == FreebieListFragment.MODE_TODAY) {
            view.findViewById<FontTextView>(R.id.sortTitle).visibility = View.GONE
            view.findViewById<FontRadioButton>(R.id.def).visibility = View.GONE
            view.findViewById<FontRadioButton>(R.id.recent).visibility = View.GONE
            view.findViewById<FontRadioButton>(R.id.popular).visibility = View.GONE
        } else {
            when (sort) {
                SORT_DEFAULT -> {
                    view.findViewById<FontRadioButton>(R.id.def).isChecked = true
                }
                SORT_RECENT -> {
                    view.findViewById<FontRadioButton>(R.id.recent).isChecked = true
                }
                SORT_POPULAR -> {
                    view.findViewById<FontRadioButton>(R.id.popular).isChecked = true
                }
                else -> {
                    view.findViewById<FontRadioButton>(R.id.def).isChecked = true
                }
            }

            view.findViewById<FontRadioButton>(R.id.def).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    onSortChangeListener.invoke(SORT_DEFAULT)
                }
            }
            view.findViewById<FontRadioButton>(R.id.recent).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    onSortChangeListener.invoke(SORT_RECENT)
                }
            }
            view.findViewById<FontRadioButton>(R.id.popular).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    onSortChangeListener.invoke(SORT_POPULAR)
                }
            }
        }

        setContentView(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the material bottom-sheet container transparent, so its own background does not
        // show behind the inflated layout.
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
    }
}
