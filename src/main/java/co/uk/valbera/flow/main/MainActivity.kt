/*
 * Hosts the main screen. On first creation it sets up notification channels, clears notifications,
 * subscribes to push topics, shows the full freebie list, acts on the launching intent and starts
 * a category download. The side bar shows an async Realm query of enabled categories: its change
 * listener switches the empty layout and feeds the adapter, while mCategoryUpdateLiveData, driven
 * by GetCategoriesAsyncTask, switches between spinner and empty view. The activity also observes
 * the process lifecycle so that each return to the foreground can count a launch for the rate
 * prompt, and onResume separately offers the rate prompt based on a click count.
 */
package co.uk.valbera.flow.main

import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import co.uk.valbera.App
import co.uk.valbera.R
import co.uk.valbera.base.BaseActivity
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.log
import co.uk.valbera.extension.isOnline
import co.uk.valbera.extension.progressDialogBuilder
import co.uk.valbera.extension.showDialog
import co.uk.valbera.extension.replaceFragmentWithoutAddingToStack
import co.uk.valbera.extension.cancelAllNotifications
import co.uk.valbera.extension.createGeneralChannel
import co.uk.valbera.extension.createFreebieAlertChannel
import co.uk.valbera.extension.toggle
import co.uk.valbera.extension.rateDialog
import co.uk.valbera.flow.freebie.GetFreebieAsyncTask
import co.uk.valbera.flow.freebies.FreebieListFragment
import co.uk.valbera.model.Category
import co.uk.valbera.model.Freebie
import co.uk.valbera.view.AppBarView
import co.uk.valbera.view.FontTextView
import co.uk.valbera.view.SideBarLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.messaging.FirebaseMessaging

import io.realm.RealmChangeListener
import io.realm.RealmResults

class MainActivity : BaseActivity(), LifecycleObserver {

    var appBarLayout: AppBarLayout? = null
        private set
    var appBarView: AppBarView? = null
        private set
    /**
     * Progress dialog shown while a freebie named in the intent is downloaded; it is dismissed
     * when the download ends or in onDestroy.
     */
    private var mDialog: AlertDialog? = null
    var sideBarLayout: SideBarLayout? = null
        private set

    /**
     * True while GetCategoriesAsyncTask is running and false once it finishes, including when it
     * failed.
     */
    private val mCategoryUpdateLiveData = MutableLiveData<Boolean>()

    /**
     * Enabled categories only; the listener added in onCreate refreshes the side bar whenever this
     * result loads or changes.
     */
    var categories: RealmResults<Category>? = null
        private set

    companion object {

        /**
         * When true, the next process foreground event is skipped and the flag is reset, so no
         * launch is counted for it.
         */
        var isOpeningChromeTab = false

        const val EXTRA_FREEBIE_ID = "freebie.id"
        /**
         * Read in checkIntent, where it only takes effect when its string value is exactly "true".
         */
        const val EXTRA_FREEBIES_TODAY = "freebies.today"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startSignInActivity()

        setContentView(R.layout.activity_main)

        // One-time setup is skipped when the activity is recreated with saved state, so topics,
        // channels and the fragment are not set up again.
        if (savedInstanceState == null) {
            // Notification channels exist only on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createGeneralChannel(this@MainActivity)
                createFreebieAlertChannel(this@MainActivity)
            }

            cancelAllNotifications(this@MainActivity)

            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.subscribeToTopic("android")
            firebaseMessaging.subscribeToTopic("ios-android")
        }

        appBarLayout = findViewById(R.id.appBarL)
        appBarView = findViewById(R.id.appBarV)

        sideBarLayout = findViewById(R.id.sideBar)

        // A value of true shows the spinner and makes the empty view invisible (it keeps its
        // space); false or null hides the spinner and shows the empty view.
        mCategoryUpdateLiveData.observe(this@MainActivity, Observer {
            findViewById<ProgressBar>(R.id.sideBarEmptyProgress).visibility =
                    if (it == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

            findViewById<View>(R.id.sideBarEmptyView).visibility =
                    if (it == true) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }

        })
        findViewById<FontTextView>(R.id.sideBarEmptyRefresh).setOnClickListener {
            // A manual refresh passes Mode.ALERT to isOnline, where the launch uses Mode.NONE.
            getCategories(Mode.ALERT)
        }

        findViewById<RecyclerView>(R.id.sideBarRecycler).adapter = SideBarAdapter(
                onClickListener = {
                    if (it != null) {
                        sideBarLayout?.onCategoryClick(it)
                    }
                }
        )

        // The query runs asynchronously, so the listener fires first when results arrive and again
        // after later commits, such as the category sync. If getRealm returns null, no list is
        // bound.
        categories = getRealm()?.where(Category::class.java)?.equalTo("enabled", true)?.findAllAsync()
        categories?.addChangeListener(RealmChangeListener {
            // Skip view updates while the activity is finishing.
            if (isFinishing) {
                return@RealmChangeListener
            }
            findViewById<View>(R.id.sideBarEmptyLayout).visibility =
                    if (it.isEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            (findViewById<RecyclerView>(R.id.sideBarRecycler).adapter as? SideBarAdapter)?.refresh(it)
        })

        if (savedInstanceState == null) {
            replaceFragmentWithoutAddingToStack(FreebieListFragment.newInstance(FreebieListFragment.MODE_ALL))
            checkIntent()
            getCategories(Mode.NONE)

            ProcessLifecycleOwner.get().lifecycle.addObserver(this@MainActivity)
        }
    }

    private fun checkIntent() {
        // A freebie id takes priority over the today flag. A freebie already in Realm opens at
        // once; otherwise, if online, it is downloaded first and then looked up again.
        if (intent?.getStringExtra(EXTRA_FREEBIE_ID)?.isNotEmpty() == true) {
            val id = intent.getStringExtra(EXTRA_FREEBIE_ID)

            if (id != null) {
                val freebie = getRealm()?.where(Freebie::class.java)?.equalTo("id", id)?.findFirst()

                if (freebie != null) {
                    startFreebieActivity(freebie)
                } else if (isOnline(Mode.NONE)) {
                    // Uses the thread-pool executor so that this task does not queue behind the
                    // category task, which uses the default serial execute.
                    GetFreebieAsyncTask(id, object : GetFreebieAsyncTask.OnStateChangeListener() {
                        override fun onPreExecute() {
                            mDialog = progressDialogBuilder(this@MainActivity, R.string.downloading_freebie).create()
                            mDialog?.showDialog(true)
                        }

                        override fun onPostExecute() {
                            mDialog?.dismiss()

                            // The freebie is looked up in Realm again after the download; if it is
                            // still absent, nothing opens.
                            val freebieToShow = getRealm()?.where(Freebie::class.java)?.equalTo("id", id)?.findFirst()
                            if (freebieToShow != null) {
                                startFreebieActivity(freebieToShow)
                            }
                        }
                    }
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }

        } else if (intent?.getStringExtra(EXTRA_FREEBIES_TODAY) == "true") {
            sideBarLayout?.openTodaysFreebies()
        }
    }

    /**
     * The task is started only when isOnline passes; offlineAlertMode is handed to that check.
     */
    private fun getCategories(offlineAlertMode: Mode) {
        if (isOnline(offlineAlertMode)) {
            GetCategoriesAsyncTask(mCategoryUpdateLiveData).execute()
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is closed.
        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer).toggle()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed if still showing so that it does not outlive the activity
        // window.
        if (mDialog != null) {
            if (mDialog?.isShowing == true) {
                mDialog?.dismiss()
            }
        }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this@MainActivity)

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Posting defers the check until the decor view processes its queue, after the resume work
        // is done.
        window?.decorView?.post {
            showRateDialogAfterClick()
        }
    }

    /**
     * The prompt is shown at most once: the click count must be between 2 and 10 inclusive and the
     * shown flag must be unset. For example, a count of 3 with the flag false stores true and then
     * shows the dialog; later resumes do nothing.
     */
    private fun showRateDialogAfterClick() {
        val getFreebieClickCount = App.instance.sp.getLong("Constants.Prefs.GET_FREEBIE_CLICK_COUNT", 0)
        if (getFreebieClickCount in 2..10) {
            if (!App.instance.sp.getBoolean("Constants.Prefs.RATE_US_ALREADY_SHOWN", false)) {
                App.instance.sp.edit().putBoolean("Constants.Prefs.RATE_US_ALREADY_SHOWN", true).apply()
                rateDialog()
            }
        }
    }

    /**
     * Each call adds one to the stored launch count. Only when the new count is exactly 2 and
     * REMIND_LATER is true does it clear that flag and show the dialog; for example, a stored 1
     * becomes 2 and triggers the check.
     */
    private fun showRateDialogAfterOnLaunch() {
        val currentLaunchCount = App.instance.sp.getLong("Constants.Prefs.LAUNCH_COUNT", 0) + 1
        App.instance.sp.edit().putLong("Constants.Prefs.LAUNCH_COUNT", currentLaunchCount).apply()
        if (currentLaunchCount == 2L) {
            if (App.instance.sp.getBoolean("Constants.Prefs.REMIND_LATER", false)) {
                App.instance.sp.edit().putBoolean("Constants.Prefs.REMIND_LATER", false).apply()
                rateDialog()
            }
        }
    }

    /**
     * Registered on ProcessLifecycleOwner, so this fires when the whole app starts, not each time
     * this activity does.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // app moved to foreground
        if (isOpeningChromeTab) {
            log("OnLifecycleEvent", "onMoveToForeground - skipping")
            isOpeningChromeTab = false
        } else {
            log("OnLifecycleEvent", "onMoveToForeground - proceeding")
            window?.decorView?.post {
                showRateDialogAfterOnLaunch()
            }
        }
    }

}
