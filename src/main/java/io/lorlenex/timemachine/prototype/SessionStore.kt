/*
 * Persists sessions as JSON in an AtomicFile and audited raw responses in a second one, both in
 * the given directory. load returns null when no session file exists and decodes directly when no
 * result is stored. Otherwise it checks stored evidence against the installation and throws
 * UpdatedInstallation carrying a selection recovered from the raw JSON. save stamps the
 * installation time so a later load can detect updates.
 */
package io.lorlenex.timemachine.prototype

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

const val RESPONSE_FILE = "time-machine-last-response.json"
const val SESSION_FILE = "time-machine-session.json"

internal class SessionStore(
    directory: File,
    private val installationUpdatedAt: Long? = null,
    private val currentSources: (() -> Map<String, Identity>)? = null,
) : SessionPersistence {
    private val sessionFile = AtomicFile(File(directory, SESSION_FILE))
    private val responseFile = AtomicFile(File(directory, RESPONSE_FILE))

    @Throws(UpdatedInstallation::class, IOException::class, JSONException::class)
    override fun load(): Session? {
        val input = try {
            sessionFile.openRead()
        } catch (_: FileNotFoundException) {
            return null
        }
        return input.use { stream ->
            require(stream.channel.size() <= MAX_JSON_BYTES) { "Session file is too large" }
            val raw = stream.reader(Charsets.UTF_8).buffered().readText()
            val root = JSONObject(raw)
            if (root.isNull("result")) {
                TimeMachineJson.decodeSession(raw)
            } else {
                // A missing stamp reads as -1, so with a known installation time it counts as
                // updated; stored 100 against current 200 is also updated.
                val updated = installationUpdatedAt != null &&
                    root.optLong("installationUpdatedAt", -1L) != installationUpdatedAt
                val sources = currentSources?.invoke()
                if (sources == null) {
                    // Without a source provider, only the timestamp decides staleness.
                    if (updated) throw UpdatedInstallation(TimeMachineJson.selectionAfterUpdate(raw))
                    TimeMachineJson.decodeSession(raw)
                } else {
                    // Every stored preview must still come from the same source as the installed mission.
                    val session = runCatching { TimeMachineJson.decodeSession(raw) }.getOrNull()
                    // On this path the timestamp is ignored; a decode failure or empty evidence
                    // counts as an update.
                    val evidence = listOfNotNull(session?.result, session?.comparison?.original, session?.comparison?.alternative)
                    // A mission absent from sources yields null, which fails the check.
                    if (session == null || evidence.isEmpty() || !evidence.all { sources[it.missionId]?.sameSource(it.identity) == true }) {
                        throw UpdatedInstallation(TimeMachineJson.selectionAfterUpdate(raw))
                    }
                    session
                }
            }
        }
    }

    override fun save(session: Session) {
        // When installationUpdatedAt is null, no stamp is written.
        val body = JSONObject(TimeMachineJson.encodeSession(session)).apply {
            if (installationUpdatedAt != null) put("installationUpdatedAt", installationUpdatedAt)
        }
        write(sessionFile, body.toString())
    }
    /**
     * Each audit replaces the previous stored response.
     */
    override fun audit(raw: String) = write(responseFile, raw)

    private fun write(file: AtomicFile, raw: String) {
        val out = file.startWrite()
        // finishWrite commits; on any exception failWrite discards the partial write and the error
        // is rethrown.
        try {
            out.write(raw.toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (failure: Exception) {
            file.failWrite(out)
            throw failure
        }
    }
}
