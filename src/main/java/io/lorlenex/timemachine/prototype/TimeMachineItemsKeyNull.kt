package io.lorlenex.timemachine.prototype

/**
 * Returns null for every item, whatever the argument is.
 */
internal object TimeMachineItemsKeyNull : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
