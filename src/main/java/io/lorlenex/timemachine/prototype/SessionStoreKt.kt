package io.lorlenex.timemachine.prototype

/**
 * Both files sit in the directory given to SessionStore.
 */
const val RESPONSE_FILE = "time-machine-last-response.json"
const val SESSION_FILE = "time-machine-session.json"
