/*
 * Holds a profile's id, display name and two descriptive texts.
 */
package io.lorlenex.timemachine.prototype

data class Profile(val id: String, val name: String, val summary: String, val weakness: String)
