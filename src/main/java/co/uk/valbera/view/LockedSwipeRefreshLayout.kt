/*
 * Subclasses SwipyRefreshLayout without adding behaviour, taking only the constructor used for XML
 * inflation.
 */
package co.uk.valbera.view

import android.content.Context
import android.util.AttributeSet
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class LockedSwipeRefreshLayout(context: Context, attrs: AttributeSet) : SwipyRefreshLayout(context, attrs)
