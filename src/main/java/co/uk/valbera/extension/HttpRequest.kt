package co.uk.valbera.extension

/**
 * The served http-request library under the name the tasks import.
 */
typealias HttpRequest = com.github.kevinsawicki.http.HttpRequest
