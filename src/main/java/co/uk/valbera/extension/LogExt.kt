/*
 * aaa forwards its message to log with the tag AAA.
 */
package co.uk.valbera.extension

fun aaa(msg: String?) = log("AAA", msg)

fun log(tag: String, msg: String?) {
}

fun log(tag: String, msg: String?, exception: Exception) {
}

fun log(exception: Exception) {
}
