/*
 * Lazily loads the four app typefaces and caches them in file-level fields, so each is read once
 * per process; later calls ignore the context passed in. replaceDefaultFont writes the regular
 * font into Typeface.MONOSPACE, so it must run before views resolve monospace.
 */
package co.uk.valbera.extension

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import co.uk.valbera.R
import java.lang.reflect.Field

private var light: Typeface? = null
private var regular: Typeface? = null
private var bold: Typeface? = null
private var medium: Typeface? = null

fun light(context: Context): Typeface? {
    // A null result from getFont is not cached, so the next call tries loading again.
    if (light === null) light = ResourcesCompat.getFont(context, R.font.light)
    return light
}

fun regular(context: Context): Typeface? {
    if (regular === null) regular = ResourcesCompat.getFont(context, R.font.regular)
    return regular
}

fun bold(context: Context): Typeface? {
    if (bold === null) bold = ResourcesCompat.getFont(context, R.font.bold)
    return bold
}

fun medium(context: Context): Typeface? {
    if (medium === null) medium = ResourcesCompat.getFont(context, R.font.medium)
    return medium
}

// Overrides Typeface.MONOSPACE with the regular app font via reflection
fun replaceDefaultFont(context: Context) {
    try {
        val staticField: Field = Typeface::class.java.getDeclaredField("MONOSPACE")
        staticField.isAccessible = true
        // The field is static, so the target object is null; reflection failures are only printed,
        // leaving MONOSPACE unchanged.
        staticField.set(null, regular(context))
    } catch (e: NoSuchFieldException) {
        e.printStackTrace()
    } catch (e: IllegalAccessException) {
        e.printStackTrace()
    }
}
