/*
 * Carries the HTTP status of a failed request together with the server's message.
 */
package com.talratia.services

/** An HTTP error answer from the service, with its status and the server's message. */
class ServiceException(private val statusCode: Int, message: String?) : Exception(message) {
    fun statusCode() = statusCode
}
