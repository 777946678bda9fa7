/*
 * Holds one decoded crash record and exposes it as a map keyed timestamp, thread, title, stack.
 */
package market.onepay.onetelemetry

data class NativeCrashRecord(
    val timestampMs: Long,
    val thread: String,
    val title: String,
    val stack: String,
) {
    fun toChannelMap(): Map<String, Any?> = mapOf(
        "timestamp" to timestampMs,
        "thread" to thread,
        "title" to title,
        "stack" to stack,
    )
}
