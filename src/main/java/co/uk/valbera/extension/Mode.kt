/*
 * Enumerates three display modes: none, toast and alert.
 */
package co.uk.valbera.extension

enum class Mode {
    NONE,
    TOAST,
    ALERT
}
