/*
 * Collects text written to it up to a fixed cap; flush and close do nothing, and toString returns
 * whatever was kept.
 */
package market.onepay.onetelemetry

import java.io.Writer

/**
 * A Writer that keeps at most [maxChars] characters and drops the rest, so printing a huge or
 * cyclic stack trace cannot grow memory without bound while the process is crashing.
 */
class BoundedStringWriter(private val maxChars: Int) : Writer() {
    private val buffer = StringBuilder(minOf(maxOf(maxChars, 0), 1024))

    override fun write(cbuf: CharArray, off: Int, len: Int) {
        val room = maxChars - buffer.length
        // With maxChars 10 and 8 characters kept, a 5-character write appends 2, and every later
        // write is dropped.
        if (room <= 0 || len <= 0) return
        buffer.append(cbuf, off, minOf(len, room))
    }

    override fun flush() = Unit

    override fun close() = Unit

    override fun toString(): String = buffer.toString()
}
