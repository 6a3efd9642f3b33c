/*
 * Stand-in for the Custom Tabs sample helper (org.chromium.customtabsclient.shared), which no
 * registry here serves. It hands the Custom Tabs work to the served androidx.browser.
 */
package org.chromium.customtabsclient.shared

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Keeps a connection to the Custom Tabs service of a browser that has one.
 */
class CustomTabActivityHelper {

    interface ConnectionCallback {
        fun onCustomTabsConnected()
        fun onCustomTabsDisconnected()
    }

    /** Opens the URI another way when no browser supports Custom Tabs. */
    interface CustomTabFallback {
        fun openUri(activity: Activity?, uri: Uri)
    }

    private var mClient: CustomTabsClient? = null
    private var mConnection: CustomTabsServiceConnection? = null
    private var mSession: CustomTabsSession? = null
    private var mConnectionCallback: ConnectionCallback? = null

    val isConnected get() = mClient != null

    val session: CustomTabsSession?
        get() {
            if (mSession == null) mSession = mClient?.newSession(null)
            return mSession
        }

    fun setConnectionCallback(connectionCallback: ConnectionCallback?) {
        mConnectionCallback = connectionCallback
    }

    /** Does nothing when no browser offers the service. */
    fun bindCustomTabsService(activity: Activity?) {
        if (activity == null || mConnection != null) return
        // Only the default browser is tried, as openCustomTab below explains.
        val packageName = CustomTabsClient.getPackageName(activity, null) ?: return
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                mClient = client
                client.warmup(0)
                mConnectionCallback?.onCustomTabsConnected()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                mClient = null
                mSession = null
                mConnectionCallback?.onCustomTabsDisconnected()
            }
        }
        if (CustomTabsClient.bindCustomTabsService(activity, packageName, connection)) mConnection = connection
    }

    fun unbindCustomTabsService(activity: Activity?) {
        val connection = mConnection ?: return
        activity?.unbindService(connection)
        mConnection = null
        mClient = null
        mSession = null
    }

    fun mayLaunchUrl(uri: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?): Boolean =
        session?.mayLaunchUrl(uri, extras, otherLikelyBundles) ?: false

    companion object {
        /** Opens the URI in a Custom Tab, or through the fallback when no browser supports them. */
        fun openCustomTab(activity: Activity?, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: CustomTabFallback?) {
            activity ?: return
            // With a null list, androidx checks only the default browser and gives null when it
            // lacks the Custom Tabs service; the public helper also searches the other installed
            // browsers, so here the fallback runs more often.
            val packageName = CustomTabsClient.getPackageName(activity, null)
            if (packageName == null) {
                fallback?.openUri(activity, uri)
            } else {
                customTabsIntent.intent.setPackage(packageName)
                customTabsIntent.launchUrl(activity, uri)
            }
        }
    }
}
