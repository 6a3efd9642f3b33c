/*
 * Stand-in for the Custom Tabs sample's web-view fallback (org.chromium.customtabsclient.shared),
 * which no registry here serves: the URL opens in a WebViewFragment inside the app.
 */
package org.chromium.customtabsclient.shared

import android.app.Activity
import android.net.Uri
import androidx.fragment.app.FragmentActivity

class WebviewFallback : CustomTabActivityHelper.CustomTabFallback {

    /**
     * Adds a fragment, and only in a FragmentActivity, where the public fallback starts an
     * activity.
     */
    override fun openUri(activity: Activity?, uri: Uri) = replaceFragment(activity, uri.toString())

    /** Shows the page over the activity's content; back returns to it. */
    fun replaceFragment(activity: Activity?, url: String) {
        (activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
            ?.add(android.R.id.content, WebViewFragment.newInstance(url))
            ?.addToBackStack(null)
            ?.commitAllowingStateLoss()
    }
}
