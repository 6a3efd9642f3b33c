/*
 * Opens external apps from a Context: each helper builds a view or send intent, starts it, and
 * falls back when no activity can handle it. The Play Store, Facebook, Instagram and Twitter
 * helpers fall back to openUrl with a web address. openUrl in turn shows an error dialog through
 * dialogBuilder when nothing can open the link. Every helper returns immediately on a null context
 * or activity. Most intents carry NEW_TASK so that a non-activity Context can start them, and
 * NO_HISTORY so that the launched screen is not kept on the back stack.
 */
package co.uk.valbera.extension

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat

import co.uk.valbera.R

fun openAppOnGooglePlay(context: Context?) {
    context ?: return

    try {
        // The market scheme needs a store app; without one, startActivity throws
        // ActivityNotFoundException and the web listing opens instead.
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.uk.valbera")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    } catch (e: ActivityNotFoundException) {
        openUrl(context, "https://play.google.com/store/apps/details?id=co.uk.valbera")
    }
}

fun openFacebook(context: Context?, mode: Int = 0) {
    context ?: return

    try {
        // A mode of 0 picks the page and any other value picks the group, for both the app URI and
        // the web fallback.
        Intent(Intent.ACTION_VIEW, Uri.parse(if (mode == 0) "fb://page/100000000000001" else "fb://group/100000000000002")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    } catch (e: ActivityNotFoundException) {
        openUrl(context, if (mode == 0) "https://www.facebook.com/ExamplePage" else "https://www.facebook.com/groups/examplegroup/")
    }
}

fun openInstagram(context: Context?) {
    context ?: return

    try {
        val instagramUrl = "https://www.instagram.com/example_account/"
        Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl)).apply {
            // setPackage limits resolution to the Instagram app, so without it installed the start
            // throws and the same address opens through openUrl.
            setPackage("com.instagram.android")
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    } catch (e: ActivityNotFoundException) {
        openUrl(context, "https://www.instagram.com/example_account/")
    }
}

fun openTwitter(context: Context?, url: String = "https://www.twitter.com/ExampleAccount") {
    context ?: return

    try {
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // Pinning the package makes a missing Twitter app throw; the catch then reopens the
            // same url with no package restriction.
            setPackage("com.twitter.android")
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    } catch (e: ActivityNotFoundException) {
        openUrl(context, url)
    }
}

fun openUrl(context: Context?, url: String) {
    context ?: return

    try {
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    } catch (e: ActivityNotFoundException) {
        // End of the fallback chain: no installed app handles the URL, so an error dialog with an
        // OK button is shown.
        dialogBuilder(
            context = context,
            title = R.string.error,
            messageId = R.string.error_no_apps_can_perform_this_action
        ).setPositiveButton(R.string.ok, null).showDialog()
    }
}

fun shareText(activity: AppCompatActivity?, text: String) {
    activity ?: return

    val intent = ShareCompat.IntentBuilder.from(activity)
        .setChooserTitle(R.string.share_app)
        .setType("text/plain")
        .setText(text)
        .createChooserIntent()

    // resolveActivity is null when no app can take the chooser intent; the share then quietly does
    // nothing instead of throwing.
    if (intent.resolveActivity(activity.packageManager) != null) {
        activity.startActivity(intent)
    }
}

fun sendEmailViaGmail(activity: AppCompatActivity?, email: String, subject: String, text: String) {
    activity ?: return

    try {
        val name = "com.google.android.gm"
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
            type = "text/html"
        }

        // Lists the activities that can handle the send intent so that the Gmail one can be picked
        // out by package name.
        val resolved = activity.packageManager.queryIntentActivities(intent, 0)

        // Take the first Gmail activity with a non-empty name, otherwise the last Gmail one seen.
        var activityName: String? = null
        for (info in resolved) {
            if (info.activityInfo.packageName != name) continue
            activityName = info.activityInfo.name
            if (!activityName.isNullOrEmpty()) break
        }

        // If no Gmail activity turned up, activityName is null and the !! throws, so the catch
        // below retries with a generic e-mail intent.
        intent.setClassName(name, activityName!!)
        activity.startActivity(intent)
    } catch (e: Exception) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
            // message/rfc822 restricts the system's choice to e-mail clients.
            type = "message/rfc822"
        }

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No e-mail client exists on the device.
            dialogBuilder(
                context = activity,
                title = R.string.error,
                messageId = R.string.error_no_apps_can_perform_this_action
            ).setPositiveButton(R.string.ok, null).showDialog()
        }
    }
}
