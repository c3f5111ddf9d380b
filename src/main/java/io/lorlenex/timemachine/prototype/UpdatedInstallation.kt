/*
 * An exception with a fixed message that carries the Session it concerns.
 */
package io.lorlenex.timemachine.prototype

class UpdatedInstallation(val selection: Session) : Exception("Saved calculation belongs to another APK installation")
