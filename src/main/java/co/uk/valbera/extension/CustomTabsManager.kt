/*
 * Ties a Custom Tabs helper to an activity's lifecycle: it registers itself as an observer when
 * constructed, creates the helper on create, binds the service and pre-warms the stored URLs on
 * start, unbinds on stop and drops its connection callback on destroy. startCustomTab opens a URL
 * in a tab tinted with colorPrimaryDark, passing WebviewFallback to the helper.
 */
package co.uk.valbera.extension

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import co.uk.valbera.R
import org.chromium.customtabsclient.shared.CustomTabActivityHelper
import org.chromium.customtabsclient.shared.WebviewFallback

class CustomTabsManager(private val activity: AppCompatActivity) : LifecycleObserver, CustomTabActivityHelper.ConnectionCallback {
    /**
     * Null until ON_CREATE; the safe calls make the other lifecycle handlers no-ops before then.
     */
    private var mCustomTabActivityHelper: CustomTabActivityHelper? = null
    /**
     * Read only in onStart, so URLs set later are pre-warmed on the next start.
     */
    private var mUrls: Array<out String> = arrayOf()

    init {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        mCustomTabActivityHelper = CustomTabActivityHelper()
        mCustomTabActivityHelper?.setConnectionCallback(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        mCustomTabActivityHelper?.bindCustomTabsService(activity)
        for (url in mUrls) mCustomTabActivityHelper?.mayLaunchUrl(Uri.parse(url), null, null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        mCustomTabActivityHelper?.unbindCustomTabsService(activity)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clearing the callback stops the helper from reporting connection changes to this object.
        mCustomTabActivityHelper?.setConnectionCallback(null)
    }

    override fun onCustomTabsConnected() {
        log("CUSTOMTABS", "onCustomTabsConnected")
    }

    override fun onCustomTabsDisconnected() {
        log("CUSTOMTABS", "onCustomTabsDisconnected")
    }

    fun setMayLaunchUrls(vararg urls: String) {
        // The vararg array is kept as passed, replacing any earlier list.
        mUrls = urls
    }

    fun startCustomTab(url: String) {
        val customTabsIntent = CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                .addDefaultShareMenuItem()
                .build()

        // Opening does not wait for the bound service; the helper receives the built intent, the
        // parsed URI and the fallback.
        CustomTabActivityHelper.openCustomTab(activity, customTabsIntent,
                Uri.parse(url), WebviewFallback())
    }
}
