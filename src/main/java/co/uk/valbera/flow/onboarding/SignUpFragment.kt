/*
 * Shows a sign-up form, checks the name, email and consent checkbox, then runs SignUpAsyncTask and
 * reports the outcome in dialogs. The mode read from the fragment arguments drives the behaviour.
 * MODE_MENU hides the skip button, sets up the app bar, and keeps the screen open after a result,
 * clearing the form on success. Any other mode closes the activity after a success, or once the
 * user has acknowledged an error. Create instances through newInstance so that ARG_MODE is set; if
 * it is absent, the mode falls back to 0.
 */
package co.uk.valbera.flow.onboarding

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import co.uk.valbera.R
import co.uk.valbera.base.BaseFragment
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.clearFocusAndHideKeyboard
import co.uk.valbera.extension.clearFocusAndText
import co.uk.valbera.extension.clearFocusIfHas
import co.uk.valbera.extension.dialogBuilder
import co.uk.valbera.extension.getClickableSpannableString
import co.uk.valbera.extension.isEmailValid
import co.uk.valbera.extension.isOnline
import co.uk.valbera.extension.isTrimTextEmpty
import co.uk.valbera.extension.saveViewTopToSp
import co.uk.valbera.extension.setSelection
import co.uk.valbera.extension.showDialog
import co.uk.valbera.extension.trimString
import co.uk.valbera.view.FontTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.android.synthetic.main.fragment_sign_up.*
import kotlinx.android.synthetic.main.fragment_sign_up.view.*
import org.chromium.customtabsclient.shared.WebViewFragment

class SignUpFragment : BaseFragment() {

    /**
     * Compared only against MODE_MENU, so every other value, including the default 0, selects the
     * non-menu flow.
     */
    private var mMode: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_up, null)

        // A missing arguments bundle or a missing key yields 0, which means non-menu mode.
        mMode = arguments?.getInt(ARG_MODE) ?: 0

        // Menu mode hides the skip button, clears the title, disables the scrolling behaviour and
        // makes the app bar transparent before calling setSelectedItem(6).
        if (mMode == MODE_MENU) {
            view.findViewById<FontTextView>(R.id.skip).visibility = View.GONE
            setTitle(title = "")
            setScrollingViewBehaviorEnabled(false)
            setTransparentAppBar(true)
            setSelectedItem(6)
        }

        // The image and the consent text need an activity, so both are skipped when the fragment
        // has no activity.
        activity?.let {
            Glide.with(it)
                    .load("file:///android_asset/images/img_sign_up.png")
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view.image)

            // Joins plain strings with two clickable spans into one consent sentence; each span
            // opens its page in an external browser.
            view.agree.text = TextUtils.concat(getString(R.string.by_signing_up_you_agree),
                    " ",
                    getClickableSpannableString(it, R.string.privacy_policy) {
                        WebViewFragment.openExternalBrowser(activity, Uri.parse("https://www.app.example/privacy-policy/"))
                    },
                    ", ",
                    getClickableSpannableString(it, R.string.terms_conditions) {
                        WebViewFragment.openExternalBrowser(activity, Uri.parse("https://www.app.example/terms-and-conditions/"))
                    },
                    " ",
                    getString(R.string.and_to_receive_newsletter)
            )
            // Spans only receive taps when LinkMovementMethod is set, and the highlight colour
            // sets the tint shown while a link is pressed.
            view.agree.movementMethod = LinkMovementMethod.getInstance()
            view.agree.highlightColor = ContextCompat.getColor(it, R.color.colorControlHighlightLight)
        }

        view.skip.setOnClickListener {
            activity?.onBackPressed()
        }

        view.submit.setOnClickListener {
            // -1 means no error; any real string resource id is positive, so the check below
            // separates the two cases.
            var errorStringId = -1

            // The checks run in order: name empty, email empty, email format. The first failure
            // selects its field and skips the rest, so an empty name with a malformed email
            // reports only the name.
            if (view.name.isTrimTextEmpty) {
                errorStringId = R.string.error_name_is_empty
                view.name.setSelection()
            } else if (view.email.isTrimTextEmpty) {
                errorStringId = R.string.error_email_is_empty
                view.email.setSelection()
            } else if (!view.email.isEmailValid) {
                errorStringId = R.string.email_is_badly_formatted
                view.email.setSelection()
            } else {
                view.name.clearFocusIfHas()
                view.email.clearFocusAndHideKeyboard()
            }
            // The checkbox is only checked once both fields pass, so field errors take priority
            // over the consent error.
            if (!view.agreeCb.isChecked && errorStringId == -1) {
                errorStringId = R.string.error_mark_checkbox
            }

            if (errorStringId > -1) {
                context?.let { dialogBuilder(it, R.string.warning, errorStringId) }
                        ?.setPositiveButton(R.string.ok, null)
                        ?.showDialog()
            } else if (context.isOnline(Mode.ALERT)) {
                // Reached only when isOnline returns true; progress stays visible until the
                // callback turns it off or finish runs.
                submit.isProgressShowing = true
                val email = view.email.trimString
                val name = view.name.trimString
                // The callback receives null on success, or an error text otherwise, and does
                // nothing if the fragment is detached or the activity is gone or finishing.
                SignUpAsyncTask(email, name) { errorMessage: String? ->
                    if (!isDetached && activity != null && !activity!!.isFinishing) {
                        val emailShort = view?.email?.trimString ?: getString(R.string.email_address)

                        if (errorMessage == null) {
                            // finish runs this block afterwards. Menu mode empties both fields and
                            // shows a success dialog naming the email, while any other mode closes
                            // the activity.
                            submit.finish {
                                if (mMode == MODE_MENU) {
                                    // Clear the form for a new sign-up
                                    view.name?.clearFocusAndText()
                                    view.email?.clearFocusAndText()

                                    dialogBuilder(activity!!, R.string.success,
                                            message = getString(R.string.added_member, emailShort))
                                            .setPositiveButton(R.string.ok, null)
                                            .showDialog()
                                } else {
                                    activity?.finish()
                                }
                            }
                        } else {
                            // Progress is switched off before the shake so the button can be used
                            // again for another attempt.
                            submit.isProgressShowing = false
                            submit.shake {
                                // An empty error text maps to the unknown-error string. "Exists"
                                // maps to the already-member text with the email, in its short
                                // form in menu mode and its long form otherwise. Any other text is
                                // shown as is.
                                val message = if (errorMessage.isEmpty()) {
                                    getString(R.string.error_unknown)
                                } else {
                                    if (errorMessage == "Exists") {
                                        if (mMode == MODE_MENU) {
                                            getString(R.string.already_member_short, emailShort)
                                        } else {
                                            getString(R.string.already_member_long, emailShort)
                                        }
                                    } else {
                                        errorMessage
                                    }
                                }

                                // Outside menu mode, the Continue button dismisses the dialog and
                                // closes the activity; in menu mode, OK only closes the dialog.
                                val onClickListener = if (mMode == MODE_MENU) {
                                    null
                                } else {
                                    DialogInterface.OnClickListener { dialogInterface: DialogInterface?, _: Int ->
                                        dialogInterface?.dismiss()
                                        activity?.finish()
                                    }
                                }
                                dialogBuilder(activity!!, R.string.error, message = message).
                                        setPositiveButton(if (mMode == MODE_MENU) {
                                            R.string.ok
                                        } else {
                                            R.string.continue_
                                        }, onClickListener).
                                        showDialog()
                            }
                        }
                    }
                }.execute()
            }
        }
        view.submit.saveViewTopToSp()

        return view
    }

    companion object {
        private const val ARG_MODE = "flow.onboarding.SignUpFragment.ARG_MODE"

        const val MODE_MENU = 1

        /**
         * The mode is stored in the arguments bundle rather than a field, so Android restores it
         * when it recreates the fragment.
         */
        fun newInstance(mode: Int): SignUpFragment {
            val args = Bundle()
            args.putInt(ARG_MODE, mode)
            val fragment = SignUpFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
