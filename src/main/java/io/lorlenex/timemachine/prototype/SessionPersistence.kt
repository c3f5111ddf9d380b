/*
 * Contract for loading, saving and auditing sessions; load may report an updated installation, IO
 * or JSON failures.
 */
package io.lorlenex.timemachine.prototype

import java.io.IOException
import org.json.JSONException

interface SessionPersistence {
    @Throws(UpdatedInstallation::class, IOException::class, JSONException::class)
    fun load(): Session?
    fun save(session: Session)
    fun audit(raw: String)
}
