/*
 * Shows the onboarding text as a single padded text view built in code. It also sets the screen
 * title and selected item 1 through BaseFragment each time the view is created.
 */
package co.uk.valbera.flow.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.uk.valbera.R
import co.uk.valbera.base.BaseFragment
import co.uk.valbera.extension.dpToPx
import co.uk.valbera.view.FontTextView

class GettingStartedFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.getting_started)
        setSelectedItem(1)
        return FontTextView(inflater.context).apply {
            // 16 dp is converted for the screen's density, for example 32 px at density 2.
            val padding = context.dpToPx(16)
            setPadding(padding, padding, padding, padding)
            setText(R.string.getting_started_text)
        }
    }
}
