package co.uk.valbera.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import co.uk.valbera.R

/**
 * Its inflated children must include appBarSearchEt and appBarSearchClear, because both are looked
 * up in onFinishInflate.
 */
class SearchLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var onSearchClickListener: ((String) -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Show the clear button when the text box contains some text
        findViewById<FontEditText>(R.id.appBarSearchEt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<AppCompatImageButton>(R.id.appBarSearchClear)?.visibility = when {
                    // INVISIBLE keeps the clear button's space, so the text box does not shift
                    // when it appears.
                    s?.isNotEmpty() == true -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
        })

        // Perform the search when the user hits 'Search'
        findViewById<FontEditText>(R.id.appBarSearchEt).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                onSearchClickListener?.let {
                    // The query is trimmed, so "  cat " is delivered as "cat".
                    it(findViewById<FontEditText>(R.id.appBarSearchEt)!!.text.toString().trim())
                }
            }

            // The action is not consumed, so the editor's default handling still runs after the
            // callback.
            false
        }

        // Clear the text box when the user hits the clear button
        findViewById<AppCompatImageButton>(R.id.appBarSearchClear).setImageResource(R.drawable.ic_close_24dp)
        findViewById<AppCompatImageButton>(R.id.appBarSearchClear).setOnClickListener {
            // Setting the text to an empty string will take care of hiding the clear button
            findViewById<FontEditText>(R.id.appBarSearchEt).setText("")
            // Clearing also fires a search with an empty query.
            onSearchClickListener?.invoke("")
        }
    }

    /**
     * Get the activity of this class
     *
     * @return the containing activity
     */
    private fun getActivity(): AppCompatActivity? {
        var context = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                // The first Activity in the chain must be an AppCompatActivity. Any other Activity
                // makes this cast throw.
                return context as AppCompatActivity
            }
            context = context.baseContext
        }
        return null
    }
}
