/*
 * Turns uncaught throwables into scrubbed crash records and keeps a bounded list of them inside
 * one newline-delimited string. append decodes the existing string, adds the formatted record,
 * keeps the newest maxRecords and re-encodes. retainAfterMaxTimestamp drops records at or before a
 * flushed timestamp. Each field is escaped so separators and newlines inside it survive the round
 * trip, and decode silently skips malformed lines. The object holds only constants and compiled
 * patterns, so calls share no mutable state.
 */
package market.onepay.onetelemetry

import java.io.PrintWriter

/**
 * Line-based buffer of crash records for uncaught exceptions.
 *
 * Each record is one line of four `|`-separated, escaped fields. All text is
 * scrubbed of credentials, tokens and personal data before it is stored.
 */
object NativeCrashBuffer {
    private const val MAX_STACK_CHARS = 2048
    private const val MAX_TITLE_CHARS = 260
    private const val FIELD_COUNT = 4
    private const val SEPARATOR = '|'

    /**
     * Patterns are applied by scrubText in a fixed order. Each redacts or masks one kind of secret
     * or personal data.
     */
    private val URL_CREDS_RE = Regex("""([a-z][a-z0-9+.-]*://)[^:@\s"'<>]+:[^@\s"'<>]+@""", RegexOption.IGNORE_CASE)
    private val BEARER_RE = Regex("""Bearer\s+[A-Za-z0-9._~+/=-]{4,}""", RegexOption.IGNORE_CASE)
    private val WHSEC_RE = Regex("""\bwhsec_[A-Za-z0-9_-]{4,}\b""", RegexOption.IGNORE_CASE)
    private val TG_BOT_RE = Regex("""\bbot\d{5,15}:[A-Za-z0-9_-]{10,}\b""", RegexOption.IGNORE_CASE)
    private val TOKEN_V_RE = Regex("""\bv[12]\.[A-Za-z0-9_-]{4,}\.\d{8,}\.[0-9a-f]{16,}\b""", RegexOption.IGNORE_CASE)
    private val JWT_RE = Regex("""\beyJ[A-Za-z0-9_-]{4,}\.[A-Za-z0-9._-]{4,}(?:\.[A-Za-z0-9._-]{2,})?""")
    private val QUERY_SECRET_RE = Regex("""([?&](?:token|pairToken|pair_token|pairCode|pair_code|deviceToken|device_token|ownerToken|owner_token|idToken|id_token|secret|webhookSecret|webhook_secret|databaseUrl|database_url|key|apiKey|api_key|hmac|sig|signature|pin|password|passwd|auth)=)[^&\s"'<>#]+""", RegexOption.IGNORE_CASE)
    private val FRAGMENT_RE = Regex("""((?:[a-z][a-z0-9+.-]*://|/)[^\s"'<>#]*)#[^\s"'<>]*""", RegexOption.IGNORE_CASE)
    private val EMAIL_RE = Regex("""\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}\b""")
    private val ACCOUNT_RE = Regex("""(?<![0-9A-Za-z])(?:\d{16,20}|(?:\d{4}[ -]){3,4}\d{4}|\d{4}[ -]\d{4}[ -]\d{2}[ -]\d{10})(?![0-9A-Za-z])""")
    private val VE_PHONE_RE = Regex("""(?<![0-9A-Za-z])(?:\+?58[\s.-]?|0)(?:4(?:1[246]|2[246])|2\d{2})[\s.-]?\d{3}[\s.-]?\d{4}(?![0-9A-Za-z])""")
    private val VE_DOC_RE = Regex("""(?<![0-9A-Za-z])(?:[VEJGPC]-\d{5,10}(?:-\d)?|[VEJGPC]\d{6,10}(?:-\d)?)(?![0-9A-Za-z])""", RegexOption.IGNORE_CASE)
    private val CTRL_RE = Regex("""[\x00-\x08\x0B\x0C\x0E-\x1F\x7F]""")

    fun append(
        existingEncoded: String?,
        thread: String,
        throwable: Throwable,
        timestampMs: Long,
        maxRecords: Int = 10,
    ): String {
        val parsed = decode(existingEncoded).toMutableList()
        parsed += formatThrowable(thread, throwable, timestampMs)
        // takeLast keeps the newest entries: with 10 stored records and maxRecords 10, the oldest
        // is dropped. A maxRecords of 0 yields an empty string.
        val kept = parsed.takeLast(maxRecords)
        return encode(kept)
    }

    fun decode(encoded: String?): List<NativeCrashRecord> {
        if (encoded.isNullOrBlank()) return emptyList()
        val out = ArrayList<NativeCrashRecord>()
        for (line in encoded.split('\n')) {
            if (line.isBlank()) continue
            // A line that does not split into exactly four fields is skipped rather than failing
            // the whole decode.
            val fields = splitEscapedLine(line) ?: continue
            val ts = fields[0].toLongOrNull() ?: continue
            val title = fields[2].trim()
            // Records whose title is blank after trimming are dropped, as are records with a
            // non-numeric timestamp.
            if (title.isEmpty()) continue
            out += NativeCrashRecord(
                timestampMs = ts,
                thread = fields[1],
                title = title,
                stack = fields[3],
            )
        }
        return out
    }

    fun encode(records: List<NativeCrashRecord>): String =
        records.joinToString("\n") { record ->
            listOf(
                record.timestampMs.toString(),
                record.thread,
                record.title,
                record.stack,
            ).joinToString(SEPARATOR.toString()) { escapeField(it) }
        }

    fun formatThrowable(thread: String, throwable: Throwable, timestampMs: Long): NativeCrashRecord {
        // The capacity passed is 8192, four times the final stack limit, so scrubText receives
        // more text than it keeps.
        val stack = BoundedStringWriter(MAX_STACK_CHARS * 4)
        PrintWriter(stack).use { throwable.printStackTrace(it) }
        // getMessage() of an arbitrary exception may itself throw.
        val message = try {
            throwable.message
        } catch (_: Throwable) {
            null
        }
        val rawTitle = (throwable::class.java.simpleName + ": " + (message ?: "Uncaught exception"))
            .replace('\n', ' ')
            .replace('\r', ' ')
        // If scrubbing leaves nothing, the bare exception class name is used, so a stored title is
        // never blank.
        val title = scrubText(rawTitle, MAX_TITLE_CHARS).ifBlank {
            throwable::class.java.simpleName
        }
        // Thread labels are capped at 64 chars, and an empty result becomes "unknown".
        val threadLabel = scrubText(thread.replace('\n', ' '), 64).ifBlank { "unknown" }
        return NativeCrashRecord(
            timestampMs = timestampMs,
            thread = threadLabel,
            title = title,
            stack = scrubText(stack.toString(), MAX_STACK_CHARS),
        )
    }

    fun retainAfterMaxTimestamp(encoded: String?, maxFlushedTimestampMs: Long): String {
        if (encoded.isNullOrBlank()) return ""
        // The comparison is strict, so a record whose timestamp equals the flushed maximum counts
        // as already flushed.
        val kept = decode(encoded).filter { it.timestampMs > maxFlushedTimestampMs }
        return if (kept.isEmpty()) "" else encode(kept)
    }

    fun scrubText(raw: String, maxChars: Int): String {
        if (raw.isEmpty() || maxChars <= 0) return ""
        // Scrub a generous prefix first and truncate to maxChars only at the end,
        // so a cut never lands inside a credential before it is redacted.
        val bounded = raw.take(maxOf(maxChars * 3, 4096))
        // Control characters are removed first so they cannot split a token and let it slip past
        // the later patterns. URL credentials, bearer tokens, secrets and JWTs are handled before
        // the generic account, phone and ID masks.
        val scrubbed = CTRL_RE
            .replace(bounded, "")
            .replace(URL_CREDS_RE) { m ->
                val scheme = m.groupValues[1]
                "${scheme}[REDACTED]:[REDACTED]@"
            }
            .replace(BEARER_RE, "Bearer [REDACTED]")
            .replace(WHSEC_RE, "[REDACTED_SECRET]")
            .replace(TG_BOT_RE, "bot[REDACTED]")
            .replace(TOKEN_V_RE, "[REDACTED_TOKEN]")
            .replace(JWT_RE, "[REDACTED_JWT]")
            .replace(FRAGMENT_RE, "$1#[REDACTED]")
            .replace(QUERY_SECRET_RE, "$1[REDACTED]")
            .replace(EMAIL_RE, "[MASKED_EMAIL]")
            .replace(ACCOUNT_RE, "[MASKED_ACCOUNT]")
            .replace(VE_PHONE_RE, "[MASKED_PHONE]")
            .replace(VE_DOC_RE, "[MASKED_ID]")
        if (scrubbed.length <= maxChars) return scrubbed
        // Avoid cutting a surrogate pair in half.
        val cut = if (maxChars > 0 && Character.isHighSurrogate(scrubbed[maxChars - 1])) maxChars - 1 else maxChars
        return scrubbed.substring(0, cut)
    }

    /**
     * Backslash is doubled before anything else, so "a|b" encodes as a\pb, and a literal
     * backslash-p in the input becomes \\p and is not read back as a separator.
     */
    private fun escapeField(value: String): String {
        val out = StringBuilder(value.length + 16)
        for (ch in value) {
            when (ch) {
                '\\' -> out.append("\\\\")
                SEPARATOR -> out.append("\\p")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Escape pairs are copied through intact so an escaped \p is not taken as a separator. Each
     * field is then decoded by unescapeField, and null is returned unless exactly four fields
     * result.
     */
    private fun splitEscapedLine(line: String): List<String>? {
        val fields = ArrayList<String>(FIELD_COUNT)
        val current = StringBuilder()
        var escaped = false
        for (ch in line) {
            if (escaped) {
                current.append('\\').append(ch)
                escaped = false
                continue
            }
            when (ch) {
                '\\' -> escaped = true
                SEPARATOR -> {
                    fields += unescapeField(current.toString())
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
        }
        // A trailing lone backslash is kept, and unescapeField then emits it unchanged.
        if (escaped) current.append('\\')
        fields += unescapeField(current.toString())
        return fields.takeIf { it.size == FIELD_COUNT }
    }

    private fun unescapeField(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val ch = value[i]
            if (ch == '\\' && i + 1 < value.length) {
                // An unknown escape such as \x decodes to just the following char.
                when (val next = value[i + 1]) {
                    '\\' -> out.append('\\')
                    'p' -> out.append(SEPARATOR)
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    else -> out.append(next)
                }
                i += 2
            } else {
                out.append(ch)
                i += 1
            }
        }
        return out.toString()
    }
}
