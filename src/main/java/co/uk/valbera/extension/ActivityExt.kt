/*
 * Activity extensions for window and layout tweaks, a stored click counter and the app rating
 * prompt. The rating flow chains non-cancelable dialogs: a yes/no question leads either to a rate
 * prompt or to a feedback prompt. The counter and the rating flow share the app's
 * SharedPreferences via App.instance.sp.
 */
package co.uk.valbera.extension

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import co.uk.valbera.App
import co.uk.valbera.R
import co.uk.valbera.base.BaseActivity
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.view.AppBarView
import com.google.android.material.appbar.AppBarLayout

fun AppCompatActivity.transparentStatus() {
    // Lets content draw under the status bar while keeping stable insets, then makes the bar
    // itself transparent.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.statusBarColor = Color.TRANSPARENT
}

/**
 * Enabled: the app bar scrolls away and returns on any downward scroll, and the container is laid
 * out below it; disabled: flags 0 and no behavior, so the app bar stays fixed.
 */
fun MainActivity.setScrollingViewBehaviorEnabled(enabled: Boolean) {
    (findViewById<AppBarView>(R.id.appBarV).layoutParams as AppBarLayout.LayoutParams).scrollFlags =
            if (enabled) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS else 0
    (findViewById<FrameLayout>(R.id.container)
            .layoutParams as CoordinatorLayout.LayoutParams).behavior =
            if (enabled) AppBarLayout.ScrollingViewBehavior() else null

    // Changed layout params only take effect after a new layout pass.
    findViewById<FrameLayout>(R.id.container).requestLayout()
}

fun BaseActivity.onGetFreebieClick() {
    // The count starts at 0 when unset, so the first click stores 1; apply writes asynchronously.
    val clickCount = App.instance.sp.getLong("Constants.Prefs.GET_FREEBIE_CLICK_COUNT", 0) + 1
    log("GET_FREEBIE", "Increasing GET_FREEBIE_CLICK_COUNT by 1, count is $clickCount")
    App.instance.sp.edit().putLong("Constants.Prefs.GET_FREEBIE_CLICK_COUNT", clickCount).apply()
}

fun MainActivity.rateDialog() {
    // Yes opens a rate prompt whose remind-later button resets LAUNCH_COUNT to 0 and sets
    // REMIND_LATER; its other buttons store nothing.
    val builder1 = dialogBuilder(this, R.string.rate_us_msg_1, null)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ ->
                val builder2 = dialogBuilder(this, R.string.thank_you, R.string.rate_us_msg_2)
                        .setCancelable(false)
                        .setPositiveButton(R.string.rate_our_app) { _, _ ->
                            openAppOnGooglePlay(this)
                        }
                        .setNegativeButton(R.string.no_thanks) { _, _ ->
                        }
                        .setNeutralButton(R.string.remind_me_later) { _, _ ->
                            App.instance.sp.edit().putLong("Constants.Prefs.LAUNCH_COUNT", 0L)
                                    .putBoolean("Constants.Prefs.REMIND_LATER", true).apply()
                        }

                builder2.showDialog()
            }
            .setNegativeButton(R.string.no) { _, _ ->
                val builder2 = dialogBuilder(this, R.string.we_are_sorry_to_hear, R.string.rate_us_msg_3)
                        .setCancelable(false)
                        .setPositiveButton(R.string.send_us_feedback) { _, _ ->
                            val subject = getString(R.string.email_subject)
                            // Opens a Gmail compose with the email_subject string and an empty
                            // body.
                            sendEmailViaGmail(this, "admin@app.example", subject, "")
                        }
                        .setNegativeButton(R.string.no_thanks) { _, _ ->
                        }

                builder2.showDialog()
            }
    // Only the first dialog is shown here; each follow-up is built and shown inside a button
    // handler.
    builder1.showDialog()
}
