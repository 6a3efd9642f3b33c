/*
 * Exercises the newsletter sign-up form, the first-launch onboarding, the side bar's outside links
 * and the rate dialog through the shared AppTest helpers. submit fills the form and waits on a
 * condition before it reads the dialog's message. By default that condition is any dialog, so each
 * call first dismisses the one before. press clicks an alert button and idles the main looper, so
 * any dialog that the click leads to is already showing for the next check. Outgoing links are
 * checked through Robolectric's record of started activities and its package manager, not by
 * running the target apps.
 */
package co.uk.valbera

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import co.uk.valbera.extension.rateDialog
import co.uk.valbera.flow.freebie.FreebieActivity
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.flow.onboarding.GettingStartedFragment
import co.uk.valbera.flow.onboarding.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NewsletterAndLinksTest : AppTest() {

    /** Fills the sign-up form, submits it and gives the message of the dialog that follows. */
    private fun submit(activity: AppCompatActivity, name: String, email: String, agree: Boolean, until: () -> Boolean = { latestDialog() != null }): String? {
        // Without this dismiss, the default wait would end at once on the previous call's dialog,
        // and its message would be read again.
        latestDialog()?.dismiss()
        activity.findViewById<EditText>(R.id.name).setText(name)
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<CheckBox>(R.id.agreeCb).isChecked = agree
        activity.findViewById<View>(R.id.submit).performClick()
        // Callers can pass another condition: onboarding finishes its activity on success instead
        // of showing a dialog.
        waitFor("the answer", until)
        return dialogMessage()
    }

    /**
     * The title is read from R.id.title, a view in the dialog's own layout, and is null when no
     * dialog is showing.
     */
    private fun dialogTitle() = latestDialog()?.findViewById<TextView>(R.id.title)?.text?.toString()

    private fun press(button: Int) {
        (latestDialog() as AlertDialog).getButton(button).performClick()
        // Idling the main looper runs the click's posted work, so the dialog it opens is already
        // the latest one.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun joinNewsletterWarnsOfEachMissingFieldThenSignsUpOnce() {
        val main = startMain().get()
        main.findViewById<View>(R.id.joinNewsletter).performClick()
        settle()
        // The skip button is hidden when the form opens from the side bar; onboarding is where it
        // is used.
        assertEquals(View.GONE, main.findViewById<View>(R.id.skip).visibility)
        // Each call fixes one more field, and the warnings follow the form's order: a name of only
        // a space counts as blank, then the missing address, then an address with nothing after @,
        // then the unticked box.
        assertEquals("Please enter your name.", submit(main, " ", "", false))
        assertEquals("Please enter your e-mail address.", submit(main, "Ann", "", false))
        assertEquals("The e-mail address is badly formatted.", submit(main, "Ann", "ann@", false))
        assertEquals("Please tick the box to agree.", submit(main, "Ann", "ann@example.com", false))
        // The spaces around the address are trimmed: both the message and the server's member key
        // have none.
        assertEquals("ann@example.com has been added to our newsletter.", submit(main, "Ann", " ann@example.com ", true))
        assertEquals("Ann", server.members["ann@example.com"])
        // A successful sign-up clears both fields.
        assertEquals("" to "", text(main, R.id.name) to text(main, R.id.email))

        // Leaving through allCategories and opening the form again gives a fresh form, and the
        // same address is then refused as a member.
        main.findViewById<View>(R.id.allCategories).performClick()
        settle()
        main.findViewById<View>(R.id.joinNewsletter).performClick()
        settle()
        assertEquals("ann@example.com is already a member.", submit(main, "Ann", "ann@example.com", true))
    }

    @Test
    fun theFirstLaunchOpensTheOnboardingStepOnceAndSkipReturns() {
        val main = startMain(firstLaunch = true).get()
        // On a first launch, the main activity starts SignInActivity, whose intent is taken from
        // the started-activity record.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, intent.component!!.className)
        val onboarding = open(SignInActivity::class.java, intent)
        onboarding.findViewById<View>(R.id.skip).performClick()
        assertTrue(onboarding.isFinishing)
        // A second first-launch start opens nothing, so the onboarding step is shown only once.
        assertNull(shadowOf(startMain(firstLaunch = true).get()).nextStartedActivity)

        val second = open(SignInActivity::class.java, intent)
        // This onboarding is built from the same intent, and its wait ends when the activity
        // finishes instead of on a dialog.
        submit(second, "Bob", "bob@example.com", true) { second.isFinishing }
        assertEquals("Bob", server.members["bob@example.com"])
    }

    @Test
    fun gettingStartedOpensFromTheSideBar() {
        val main = startMain().get()
        main.findViewById<View>(R.id.gettingStarted).performClick()
        settle()
        assertTrue(current(main) is GettingStartedFragment)
        assertEquals("Getting started", text(main, R.id.appBarTitle))
    }

    @Test
    fun sideBarLinksOpenTheirAppOrTheWebAndOtherwiseSayNothingCan() {
        val main = startMain().get()
        assertEquals("Version 2.1.5", text(main, R.id.version))
        // With checkActivities on, Robolectric's startActivity throws when no registered activity
        // matches the intent. Only the handlers added below can receive the links.
        shadowOf(app).checkActivities(true)
        // These register a browser for https views, a target for the share chooser, and a mail app
        // for message/rfc822 sends.
        registerActivity("browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        registerActivity("chooser", IntentFilter(Intent.ACTION_CHOOSER))
        registerActivity("mail", IntentFilter(Intent.ACTION_SEND, "message/rfc822"))
        // Clicks the side-bar entry and returns the intent it started.
        fun opened(id: Int): Intent {
            main.findViewById<View>(id).performClick()
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(Uri.parse("https://www.facebook.com/ExamplePage"), opened(R.id.facebook).data)
        assertEquals(Uri.parse("https://www.facebook.com/groups/examplegroup/"), opened(R.id.facebookGroup).data)
        assertEquals(Uri.parse("https://www.instagram.com/example_account/"), opened(R.id.instagram).data)
        assertEquals(Uri.parse("https://www.twitter.com/ExampleAccount"), opened(R.id.twitter).data)
        // From the side bar, the rate entry opens the store's https page; the rate dialog below
        // uses the market scheme instead.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=co.uk.valbera"), opened(R.id.rateApp).data)
        assertEquals(Intent.ACTION_CHOOSER, opened(R.id.share).action)
        val mail = opened(R.id.feedback)
        assertEquals("message/rfc822" to "support@app.example", mail.type to mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // With the browser removed, no activity resolves the https links, so the same click must
        // show the no-app message.
        shadowOf(app.packageManager).removeActivity(ComponentName("com.example.browser", "browser"))
        main.findViewById<View>(R.id.facebook).performClick()
        assertEquals("No app on this device can do this.", dialogMessage())
    }

    @Test
    fun theRateDialogFollowsTheSecondGetFreebieClickOnceAndLeadsToRating() {
        val controller = startMain()
        val main = controller.get()
        // Tapping the first freebie starts FreebieActivity, which is built here from that started
        // intent.
        list(main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = open(FreebieActivity::class.java, shadowOf(main).nextStartedActivity)
        // A filled-in date shows that the detail has loaded and the get button is ready.
        waitFor("the detail") { text(detail, R.id.date).isNotEmpty() }
        // One click after the other has been counted, as a user's clicks come.
        for (count in 1L..2L) {
            detail.findViewById<View>(R.id.get).performClick()
            // The count is a long preference that must reach 1 and then 2.
            waitFor("click $count") { app.sp.getLong("Constants.Prefs.GET_FREEBIE_CLICK_COUNT", 0) == count }
        }
        // The dialog shows only on a resume, once two clicks have been counted.
        controller.pause().resume()
        settle()
        assertEquals("Do you enjoy the app?", dialogTitle())
        // Yes leads to a thank-you dialog, and its positive button opens the market link.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Thank you!", dialogTitle())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=co.uk.valbera"), shadowOf(main).nextStartedActivity.data)

        // After rating, another pause and resume must not show a new dialog: the latest dialog is
        // still the same object.
        val shown = ShadowDialog.getLatestDialog()
        controller.pause().resume()
        settle()
        assertTrue(shown === ShadowDialog.getLatestDialog())
    }

    @Test
    fun sayingNoLeadsToFeedbackAndRemindLaterAsksAgainAtTheSecondLaunch() {
        val main = startMain().get()
        main.rateDialog()
        // No leads to an apology dialog, and its positive button starts an ACTION_SEND feedback
        // mail.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("We are sorry to hear that", dialogTitle())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_SEND, shadowOf(main).nextStartedActivity.action)

        main.rateDialog()
        // Yes and then the neutral button on the thank-you dialog stores the remind-later flag.
        press(DialogInterface.BUTTON_POSITIVE)
        press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(app.sp.getBoolean("Constants.Prefs.REMIND_LATER", false))
        // The app leaves the foreground and comes back, as the process lifecycle reports it.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // An ON_STOP followed by ON_START counts as one launch.
        fun relaunch() {
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            settle()
        }
        relaunch()
        // The first relaunch brings the launch count to 1 and shows nothing; the second brings the
        // question back.
        assertEquals(1L, app.sp.getLong("Constants.Prefs.LAUNCH_COUNT", 0))
        assertNull(latestDialog())
        relaunch()
        assertEquals("Do you enjoy the app?", dialogTitle())
    }
}
