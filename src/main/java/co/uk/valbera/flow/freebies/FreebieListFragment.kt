/*
 * Shows a list of freebies read from a Realm query and asks the server for more as the user pulls
 * or scrolls. onCreateView fixes the mode, title and layout, attaches the adapter, starts the
 * local async query and, on a fresh start, a server fetch. The adapter is fed only by the Realm
 * change listener in getFreebiesLocal; the server task here only drives the refresh spinner. mode
 * and mSort are shared by the query, the server task and the filter sheet, so changing the sort
 * reruns the local query first and then reloads from the server.
 */
package co.uk.valbera.flow.freebies

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import co.uk.valbera.App
import co.uk.valbera.R
import co.uk.valbera.base.BaseFragment
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.dpToPx
import co.uk.valbera.extension.isOnline
import co.uk.valbera.extension.log
import co.uk.valbera.extension.setPaddingTop
import co.uk.valbera.model.FreebieWrapper
import co.uk.valbera.view.FontTextView
import co.uk.valbera.view.HeaderItemDecoration
import co.uk.valbera.view.LockedSwipeRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

open class FreebieListFragment : BaseFragment() {

    companion object {
        /**
         * The modes are negative, so any value above MODE_ALL is treated as a category id: it
         * selects that category and is matched against categoryId in getQuery.
         */
        const val MODE_ALL = -1
        const val MODE_TODAY = -2
        const val MODE_SEARCH = -3

        private const val ARG_MODE = "flow.freebies.FreebieListFragment.ARG_MODE"
        private const val ARG_NAME = "flow.freebies.FreebieListFragment.ARG_NAME"

        /**
         * The name is only stored when given; it becomes the title in category modes.
         */
        fun newInstance(mode: Int, name: String? = null): FreebieListFragment {
            val bundle = Bundle()
            bundle.putInt(ARG_MODE, mode)
            if (name != null) {
                bundle.putString(ARG_NAME, name)
            }

            return FreebieListFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * The live results stay referenced here so their change listener keeps firing; each
     * getFreebiesLocal call replaces them.
     */
    private var mFreebieWrappers: RealmResults<FreebieWrapper>? = null
    /**
     * At most one server task runs, because getFreebiesServer cancels the previous one before
     * starting another.
     */
    private var mGetFreebiesAsyncTask: GetFreebiesAsyncTask? = null

    /**
     * Passed unchanged to each server task; search mode waits for it, so no fetch starts on
     * creation.
     */
    var keyword: String? = null
    /**
     * Public so a caller can set MODE_SEARCH before the view exists; onCreateView then keeps it
     * instead of reading the arguments.
     */
    var mode = MODE_ALL
    /**
     * The last adapter position that triggered paging, so reaching the same end twice requests
     * only one batch.
     */
    var mLastPosition = 0
    // 1 = sorted by date, 2 = sorted by rating
    private var mSort = 0
    private var mTitleName: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (mode != MODE_SEARCH) {
            mode = arguments?.getInt(ARG_MODE) ?: MODE_ALL
        }
        mTitleName = arguments?.getString(ARG_NAME)
        // Today's list is always date-ordered, so its sort key is fixed to match the stored rows.
        if (mode == MODE_TODAY) mSort = FilterSheet.SORT_RECENT

        val view = inflater.inflate(R.layout.fragment_freebie_list, null)
        val swipeRefreshLayout = view.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary)
        swipeRefreshLayout.setOnRefreshListener(object : SwipyRefreshLayout.OnRefreshListener {
            override fun onRefresh(direction: SwipyRefreshLayoutDirection) {
                // When offline, the spinner is stopped at once and nothing is requested.
                val online = view.context.isOnline(Mode.ALERT)
                if (!online) {
                    swipeRefreshLayout.isRefreshing = false
                    return
                }

                // A bottom pull loads the next batch and a top pull reloads from offset 0. The
                // today adapter is a FreebieListAdapter too, so it pages the same way.
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    // If the adapter is not a FreebieListAdapter, the offset falls back to 0,
                    // which is a full reload.
                    getFreebiesServer(
                        (view.findViewById<RecyclerView>(R.id.recycler).adapter as? FreebieListAdapter)
                            ?.getNextBatchOffset(mode) ?: 0
                    )
                } else {
                    getFreebiesServer()
                }
            }
        })

        when (mode) {
            MODE_SEARCH -> setTitle(null, "")
            MODE_TODAY -> setTitle(R.string.todays_freebies)
            MODE_ALL -> setTitle()
            else -> setTitle(null, mTitleName ?: "")
        }
        setActionButton(R.drawable.ic_sort_24dp) {
            showFilterSheet()
        }

        when {
            // The Today mode highlights its own menu entry, while category modes select their
            // category by id.
            mode == MODE_TODAY -> setSelectedItem(3)
            mode > MODE_ALL -> setSelectedCategory(mode)
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        val layoutManager = recyclerView.layoutManager as GridLayoutManager

        val animator = recyclerView.itemAnimator as SimpleItemAnimator
        // Without change animations, a single-row refresh redraws in place instead of
        // cross-fading.
        animator.supportsChangeAnimations = false
        recyclerView.setPaddingTop(recyclerView.context.dpToPx(if (mode == MODE_TODAY) 0 else 4))
        // view type 0 is the grid, anything else a single column
        val viewType = App.instance.sp.getInt("Constants.Prefs.FREEBIE_LIST_VIEW_TYPE", FilterSheet.VIEW_GRID)
        // For example, a grid takes its column count from the grid_rows resource, and the list
        // view uses one column.
        val spanRows = if (viewType == FilterSheet.VIEW_GRID) {
            recyclerView.resources.getInteger(R.integer.grid_rows)
        } else {
            1
        }
        layoutManager.spanCount = spanRows
        recyclerView.adapter = if (mode == MODE_TODAY) {
            TodayFreebieListAdapter(recyclerView.context) { freebie, isVoting ->
                onFreebieClick(freebie, isVoting, mode)
            }
        } else {
            FreebieListAdapter(recyclerView.context, mode, { freebie, isVoting ->
                onFreebieClick(freebie, isVoting, mode)
            })
        }

        if (mode == MODE_TODAY) {
            // Only the Today list gets the header decoration, which takes its headers from the
            // Today adapter.
            recyclerView.addItemDecoration(HeaderItemDecoration(recyclerView, recyclerView.adapter as TodayFreebieListAdapter))
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Example: with 20 rows and mLastPosition 0, reaching row 19 requests the next
                // batch and stores 19. Later scroll events at row 19 do nothing until the list
                // grows and row 39 becomes the last one.
                if (lastVisibleItem > mLastPosition &&
                    lastVisibleItem == (recyclerView.adapter?.itemCount ?: 0) - 1 &&
                    view.context.isOnline(Mode.NONE)
                ) {
                    mLastPosition = lastVisibleItem
                    getFreebiesServer(
                        (recyclerView.adapter as? FreebieListAdapter)?.getNextBatchOffset(mode) ?: 0
                    )
                }
            }
        })

        // Cached rows are queried first so the list can show before the server answers.
        getFreebiesLocal()

        // A restored fragment skips this fetch. view.post delays it until the view has been
        // attached.
        if (savedInstanceState == null && mode != MODE_SEARCH && view.context.isOnline(Mode.NONE)) {
            view.post {
                getFreebiesServer()
            }
        }

        return view
    }

    private fun getFreebiesLocal(isModeChanged: Boolean = false) {
        var modeChanged = isModeChanged

        // findAllAsync returns at once; the listener runs when the first result is ready and again
        // on every change.
        mFreebieWrappers = getQuery()?.findAllAsync()
        mFreebieWrappers?.addChangeListener(object :
            OrderedRealmCollectionChangeListener<RealmResults<FreebieWrapper>> {
            override fun onChange(
                freebieWrappers: RealmResults<FreebieWrapper>,
                changeSet: OrderedCollectionChangeSet
            ) {
                if (isDetached) return

                // Results from an older query keep their listener, and their rows carry the
                // previous sort value, so they are ignored here.
                if (!freebieWrappers.isEmpty() && freebieWrappers[0]?.sort != mSort) {
                    return
                }

                // Exactly one row changed with nothing added or removed, so only that row is
                // redrawn rather than the whole list.
                if (changeSet.changes.size == 1 && changeSet.deletions.isEmpty() && changeSet.insertions.isEmpty()) {
                    (view?.findViewById<RecyclerView?>(R.id.recycler)?.adapter as? FreebieListAdapter)?.refreshItem(
                        changeSet.changes[0]
                    )
                    return
                }

                // The empty message is shown only for a search with no matches.
                view?.findViewById<FontTextView?>(R.id.emptyView)?.let {
                    it.visibility =
                            if (freebieWrappers.isEmpty() && mode == MODE_SEARCH) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                }

                (view?.findViewById<RecyclerView?>(R.id.recycler)?.adapter as? FreebieListAdapter)?.refresh(
                    freebieWrappers
                )

                // If the list's last index fell below the last paging point, reset it so scrolling
                // to the end can trigger paging again.
                if (mLastPosition >= freebieWrappers.size) mLastPosition = 0
                log(
                    "SWIPE_REFRESH",
                    "List count: ${freebieWrappers.size}, Last position: $mLastPosition"
                )

                // After a sort change, the first result of the new query triggers one server
                // reload. The captured flag then clears so later changes don't repeat it.
                if (modeChanged) {
                    modeChanged = false
                    if (context.isOnline(Mode.NONE)) {
                        getFreebiesServer()
                    }
                }
            }
        })
    }

    /**
     * Rows are matched on both mode and sort, because each mode and sort pair is stored as its own
     * set. Sort values other than the two known ones keep Realm's default order.
     */
    private fun getQuery(): RealmQuery<FreebieWrapper>? =
        realm?.where(FreebieWrapper::class.java)?.apply {
            equalTo("categoryId", mode)
            equalTo("sort", mSort)

            if (mode == MODE_TODAY) {
                sort("freebie.date", Sort.DESCENDING)
            } else
                when (mSort) {
                    FilterSheet.SORT_RECENT -> sort("freebie.date", Sort.DESCENDING)
                    FilterSheet.SORT_POPULAR -> sort("freebie.rating", Sort.DESCENDING)
                }
        }

    fun getFreebiesServer(offset: Int = 0) {
        // cancel(true) may interrupt the running task; the new task then replaces it.
        mGetFreebiesAsyncTask?.cancel(true)
        mGetFreebiesAsyncTask = null

        mGetFreebiesAsyncTask = GetFreebiesAsyncTask(
            offset,
            mode,
            mSort,
            keyword,
            object : GetFreebiesAsyncTask.OnStateChangeListener() {
                override fun onPreExecute() {
                    // Spinner updates are skipped once the fragment is detached or its activity is
                    // finishing.
                    if (!isDetached && activity != null && !activity!!.isFinishing) {
                        view?.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                                true
                    }
                }

                override fun onPostExecute() {
                    if (!isDetached && activity != null && !activity!!.isFinishing) {
                        view?.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                                false
                    }
                }
            })
        // The thread pool lets this fetch run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        mGetFreebiesAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun showFilterSheet() {
        context?.let {
            // The layout callback changes only the span count of the existing grid. The sort
            // callback clears the paging mark and reruns the local query with modeChanged set.
            val filterSheet = FilterSheet(it, mode, mSort, { layout ->
                view?.findViewById<RecyclerView>(R.id.recycler)?.let { recycler ->
                    if (layout == FilterSheet.VIEW_GRID) {
                        (recycler.layoutManager as? GridLayoutManager)?.spanCount =
                                recycler.resources.getInteger(R.integer.grid_rows)
                    } else {
                        (recycler.layoutManager as? GridLayoutManager)?.spanCount = 1
                    }
                }
            }) { sort ->
                mLastPosition = 0
                mSort = sort
                getFreebiesLocal(true)
            }
            filterSheet.show()
        }
    }
}
