/*
 * Wraps one service answer; isError depends only on the throwable, so a list of server messages
 * alone never marks a failure.
 */
package api

/** A service answer: its data, the caller's tag, and the error with the server's messages when it failed. */
open class ApiResponse(
    private val data: Any?,
    private val tag: Any?,
    private val error: Throwable? = null,
    private val errors: List<String> = emptyList(),
) {
    fun data() = data

    fun tag() = tag

    fun error() = error

    fun isError() = error != null

    fun errors() = errors
}
