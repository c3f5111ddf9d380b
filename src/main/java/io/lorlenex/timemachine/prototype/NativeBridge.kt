package io.lorlenex.timemachine.prototype

/**
 * The native engine behind TimeMachineBackend. Loading fails with a LinkageError when the library
 * is missing, which the view model shows as NATIVE_UNAVAILABLE.
 */
object NativeBridge {
    init {
        System.loadLibrary("timemachine")
    }

    external fun evaluate(request: String): String
}
