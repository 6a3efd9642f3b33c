/*
 * Stand-in for the Custom Tabs sample's web-view screen (org.chromium.customtabsclient.shared),
 * which no registry here serves.
 */
package org.chromium.customtabsclient.shared

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** A WebView showing one URL; links it follows stay in it. */
class WebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply {
            setBackgroundColor(Color.WHITE)
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(arguments?.getString(ARG_URL) ?: "")
        }

    companion object {
        private const val ARG_URL = "org.chromium.customtabsclient.shared.WebViewFragment.ARG_URL"

        fun newInstance(url: String) = WebViewFragment().apply {
            arguments = Bundle().apply { putString(ARG_URL, url) }
        }

        /** Hands the URI to the browser; nothing happens when no app can view it. */
        fun openExternalBrowser(activity: Activity?, uri: Uri) {
            try {
                activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }
}
