/*
 * Exception that carries a string code next to its message.
 */
package io.lorlenex.timemachine.prototype

public class NativeFailure(
    public val code: String,
    override val message: String,
) : Exception(message)
