/*
 * Callback base with empty defaults, so subclasses override only the outcomes they care about.
 */
package co.uk.valbera.extension

abstract class OnActionListener {
    open fun onPositive(data: Any) {}
    open fun onNegative(data: Any) {}
    open fun onNeutral(data: Any) {}
    open fun onDismiss() {}
}
