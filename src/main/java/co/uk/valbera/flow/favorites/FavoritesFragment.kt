/*
 * Shows the freebies marked as favourite in a grid or single-column list, backed by a live Realm
 * query. onCreateView sets up the recycler and then calls getFreebiesLocal. That method builds the
 * query through getQuery using the current mSort and moves the change listener onto the new async
 * results. The filter sheet either changes the column count directly or updates mSort and re-runs
 * the query.
 */
package co.uk.valbera.flow.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import co.uk.valbera.R
import co.uk.valbera.App
import co.uk.valbera.base.BaseFragment
import co.uk.valbera.extension.dpToPx
import co.uk.valbera.extension.setPaddingTop
import co.uk.valbera.flow.freebies.FilterSheet
import co.uk.valbera.flow.freebies.FreebieListAdapter
import co.uk.valbera.model.Freebie

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.fragment_freebie_list.view.*

class FavoritesFragment : BaseFragment() {

    // Sort mode passed to and returned by FilterSheet. getQuery sorts by title for any value other
    // than SORT_RECENT or SORT_POPULAR.
    private var mSort: Int = 0
    // Live results whose change listener drives the adapter, kept so that listener can be removed
    // when the query is replaced.
    private var mFreebies: RealmResults<Freebie>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setSelectedItem(2)

        val v = inflater.inflate(R.layout.fragment_freebie_list, null)
        // The list comes only from the local database, so pull-to-refresh is turned off.
        v.swipeRefreshLayout.isEnabled = false

        setTitle(R.string.favourite_freebies)
        setActionButton(R.drawable.ic_sort_24dp) {
            showFilterSheet()
        }

        (v.recycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        val context = v.recycler.context

        v.recycler.setPaddingTop(context.dpToPx(4))

        // Column count follows the saved view type, defaulting to grid: grid uses the grid_rows
        // resource and list uses one column.
        val gridRows = if (App.instance.sp.getInt("Constants.Prefs.FREEBIE_LIST_VIEW_TYPE", FilterSheet.VIEW_GRID) == FilterSheet.VIEW_GRID) {
            v.recycler.resources.getInteger(R.integer.grid_rows)
        } else {
            1
        }
        (v.recycler.layoutManager as GridLayoutManager).spanCount = gridRows
        v.recycler.adapter = FreebieListAdapter(context, -1, { freebie, isVoting ->
            onFreebieClick(freebie, isVoting)
        })

        // Called after the adapter is set, so the listener's first update has an adapter to fill.
        getFreebiesLocal()

        return v
    }

    private fun getFreebiesLocal() {
        val query = getQuery()

        // Drop the listener of the previous results so only the current sort order updates the list
        mFreebies?.removeAllChangeListeners()
        // If realm is null the query is null, so mFreebies becomes null and no listener is added.
        // Otherwise findAllAsync returns at once, and the listener fires when results load and
        // again on each change.
        mFreebies = query?.findAllAsync()
        mFreebies?.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Freebie>> {
            override fun onChange(results: RealmResults<Freebie>, changeSet: OrderedCollectionChangeSet) {
                // Ignores updates that arrive after the fragment is detached.
                if (isDetached) {
                    return
                }

                view?.emptyView?.let {
                    it.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
                    it.setText(R.string.no_favourites)
                }

                // A change set of exactly one deletion and nothing else, such as a single freebie
                // being unfavourited, removes just that row. Any other change rebuilds the adapter
                // from all results.
                if (changeSet.deletions.size == 1 && changeSet.changes.isEmpty() && changeSet.insertions.isEmpty()) {
                    (view?.recycler?.adapter as? FreebieListAdapter)?.removeAt(changeSet.deletions[0])
                } else {
                    (view?.recycler?.adapter as? FreebieListAdapter)?.refreshWrappersFromFreebies(results)
                }
            }
        })
    }

    private fun getQuery(): RealmQuery<Freebie>? {
        // Is null when realm is null, and every later step uses safe calls, so the null is
        // returned unchanged.
        val query = realm?.where(Freebie::class.java)

        query?.equalTo("isFavorite", true)

        when (mSort) {
            FilterSheet.SORT_RECENT -> {
                query?.sort("date", Sort.DESCENDING)
            }
            FilterSheet.SORT_POPULAR -> {
                query?.sort("rating", Sort.DESCENDING)
            }
            else -> {
                query?.sort("title", Sort.ASCENDING)
            }
        }
        return query
    }

    private fun showFilterSheet() {
        context?.also {
            // The first callback gets the chosen view type and only resets the column count. The
            // trailing callback gets the chosen sort and reloads the query.
            val filterSheet = FilterSheet(it, -1, mSort, {
                view?.recycler?.let { recycler ->
                    (recycler.layoutManager as? GridLayoutManager)?.spanCount = if (it == FilterSheet.VIEW_GRID) {
                        recycler.resources.getInteger(R.integer.grid_rows)
                    } else {
                        1 // List view (1 column)
                    }
                }
            }) {
                mSort = it

                getFreebiesLocal()
            }
            filterSheet.show()
        }
    }

}
