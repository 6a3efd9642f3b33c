/*
 * Text view that uses one of four app typefaces, chosen by an integer font attribute in XML or by
 * a later setCustomFont call. The constructors that receive attributes map that value through
 * FontEnum.byId, and the one-argument constructor keeps the default typeface.
 */
package co.uk.valbera.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import co.uk.valbera.R
import co.uk.valbera.extension.FontEnum
import co.uk.valbera.extension.bold
import co.uk.valbera.extension.light
import co.uk.valbera.extension.log
import co.uk.valbera.extension.medium
import co.uk.valbera.extension.regular

open class FontTextView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        setCustomFont(context, attrs)
    }

    private fun setCustomFont(context: Context, attrs: AttributeSet) {
        // The font value is read from index 0 of the FontView styleable and falls back to 0 when
        // it is absent. The array is recycled only after the font is applied.
        val array = context.obtainStyledAttributes(attrs, R.styleable.FontView)
        val fontId: Int = array.getInt(0, 0)
        val font = FontEnum.byId(fontId)
        setCustomFont(font)
        array.recycle()
    }

    /**
     * Takes no context and loads the typeface with the view's own context. It returns false only
     * for a null font, which is logged, and true for any other font.
     */
    fun setCustomFont(font: FontEnum?): Boolean {
        when {
            font == null -> {
                log("FontTextView", "Font is null")
                return false
            }
            font.name == FontEnum.LIGHT.name -> {
                typeface = light(context)
            }
            font.name == FontEnum.REGULAR.name -> {
                typeface = regular(context)
            }
            font.name == FontEnum.BOLD.name -> {
                typeface = bold(context)
            }
            font.name == FontEnum.MEDIUM.name -> {
                typeface = medium(context)
            }
        }
        return true
    }

}
