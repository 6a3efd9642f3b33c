/*
 * Hosts the detail screen for one freebie, reading its id, title, share URL and category id from
 * the launching intent. onCreate sizes the window on devices not limited to portrait and wires the
 * title and share button. It then places a FreebieFragment built from the id and category id. On a
 * fresh start while online, it also starts GetCommentsCountAsyncTask on the thread pool.
 */
package co.uk.valbera.flow.freebie

import android.os.AsyncTask
import android.os.Bundle
import android.view.Window

import co.uk.valbera.R
import co.uk.valbera.base.BaseActivity
import co.uk.valbera.extension.getScreenHeight
import co.uk.valbera.extension.getScreenWidth
import co.uk.valbera.extension.isOrientationPortrait
import co.uk.valbera.extension.replaceFragmentWithoutAddingToStack
import co.uk.valbera.extension.shareText
import co.uk.valbera.extension.isOnline
import co.uk.valbera.extension.Mode

import kotlinx.android.synthetic.main.activity_freebie.*

class FreebieActivity : BaseActivity() {

    // Intent extra keys. A missing string extra becomes an empty string, and a missing category id
    // becomes -1.
    companion object {
        const val EXTRA_ID = "flow.freebies.FreebieActivity.EXTRA_ID"
        const val EXTRA_TITLE = "flow.freebies.FreebieActivity.EXTRA_TITLE"
        const val EXTRA_URL = "flow.freebies.FreebieActivity.EXTRA_URL"
        const val EXTRA_CATEGORY_ID = "flow.freebies.FreebieActivity.EXTRA_CATEGORY_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_freebie)

        if (!resources.getBoolean(R.bool.portrait_only)) {
            if (isOrientationPortrait()) {
                // Integer percentages of the screen size, e.g. a 1080 px wide portrait screen
                // gives an 810 px window width.
                window.setLayout(getScreenWidth() * 75 / 100, getScreenHeight() * 75 / 100)
            } else {
                window.setLayout(getScreenWidth() * 60 / 100, getScreenHeight() * 80 / 100)
            }
        }

        appBar.setTitle(title = intent?.getStringExtra(EXTRA_TITLE) ?: "")
        appBar.setActionButton(R.drawable.ic_share_24dp) {
            val url = intent?.getStringExtra(EXTRA_URL) ?: ""
            shareText(this, url)
        }

        val id = intent?.getStringExtra(EXTRA_ID) ?: ""
        val categoryId = intent?.getIntExtra(EXTRA_CATEGORY_ID, -1) ?: -1
        replaceFragmentWithoutAddingToStack(FreebieFragment.newInstance(id, categoryId))

        // Runs only on first creation, not after recreation such as rotation, and only when
        // online.
        if (savedInstanceState == null && isOnline(Mode.NONE)) {
            GetCommentsCountAsyncTask(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

}
