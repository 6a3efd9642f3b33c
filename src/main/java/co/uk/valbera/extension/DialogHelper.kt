/*
 * Builds app-styled AlertDialogs whose title area is an inflated custom layout, then shows them
 * with a themed background and a width chosen by dialog kind and device. dialogBuilder and
 * progressDialogBuilder return builders, so callers can still add buttons before showing. Show
 * them through showDialog, which calls show() first and only then changes the window.
 */
package co.uk.valbera.extension

import android.content.Context
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import co.uk.valbera.R
import co.uk.valbera.view.FontTextView

fun dialogBuilder(
    context: Context,
    title: Int?,
    messageId: Int? = null,
    message: String? = null
): AlertDialog.Builder {
    val builder = AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle)
    val dialogView: View = View.inflate(context, R.layout.dialog_title, null)
    if (title != null) {
        dialogView.findViewById<FontTextView>(R.id.title).setText(title)
    }
    // messageId takes priority over message; when neither is given, the message view is set to
    // GONE so it takes no space.
    if (messageId != null) {
        dialogView.findViewById<FontTextView>(R.id.message).setText(messageId)
    } else if (message != null) {
        dialogView.findViewById<FontTextView>(R.id.message).setText(message)
    } else {
        dialogView.findViewById<FontTextView>(R.id.message).setVisibility(View.GONE)
    }
    builder.setCustomTitle(dialogView)
    return builder
}

/**
 * The builder form always uses the non-progress width rules.
 */
fun AlertDialog.Builder.showDialog() = create().showDialog()

fun AlertDialog.showDialog(progressDialog: Boolean = false) {
    show()

    // The window is only adjusted after show(), in the same order as the background and layout
    // calls here.
    window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bck_dialog))
    if (window != null) {
        // Fixed width for progress dialogs and tablets, otherwise screen width minus margins
        window?.setLayout(
            if (progressDialog) {
                // Progress dialogs are fixed at 296dp, whether on a phone or a tablet.
                dpToPx(context, 296)
            } else {
                if (context.isTablet()) {
                    dpToPx(context, 340)
                } else {
                    // On phones, the width is the screen width less 48dp in total; a 360dp-wide
                    // screen gives 312dp.
                    getScreenWidth().minus(dpToPx(context, 48))
                }
            }, WindowManager.LayoutParams.WRAP_CONTENT
        )
    }
}

fun progressDialogBuilder(context: Context, messageId: Int? = null): AlertDialog.Builder {
    val builder = AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle)
    val dialogView: View = View.inflate(context, R.layout.dialog_progress, null)

    // Without a messageId, the message view keeps whatever the dialog_progress layout defines.
    if (messageId != null) {
        dialogView.findViewById<FontTextView>(R.id.message).setText(messageId)
    }

    builder.setCustomTitle(dialogView)
    return builder
}
