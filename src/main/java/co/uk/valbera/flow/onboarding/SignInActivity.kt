/*
 * Hosts the sign-up form in a container view that is built in code instead of inflated from a
 * layout.
 */
package co.uk.valbera.flow.onboarding

import android.os.Bundle
import android.widget.FrameLayout
import co.uk.valbera.R
import co.uk.valbera.base.BaseActivity
import co.uk.valbera.extension.replaceFragmentWithoutAddingToStack

/**
 * The onboarding step: the sign-up form in mode 0, which finishes this activity on skip, back or
 * success and so returns to the main screen.
 */
class SignInActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id lets the fragment helper find the container, since no layout file supplies it.
        setContentView(FrameLayout(this).apply { id = R.id.container })
        // After recreation the fragment manager restores the form itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            replaceFragmentWithoutAddingToStack(SignUpFragment.newInstance(0))
        }
    }
}
