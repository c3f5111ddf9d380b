package io.lorlenex.timemachine.prototype

/**
 * Evaluates a JSON request and returns the JSON result.
 */
fun interface TimeMachineBackend {
    /**
     * Both the request and the result are passed as raw JSON text.
     */
    fun evaluate(requestJson: String): String
}
