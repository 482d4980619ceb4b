/*
 * An okio Sink that writes at most a fixed number of bytes into a Buffer and ignores the rest, so
 * writing a large body cannot grow the buffer past the limit.
 */
package com.zomato.commons.network.utils

import okio.Buffer
import okio.Sink
import okio.Timeout

internal class LimitedSink(limited: Buffer?, limit: Long) : Sink {

    private val buffer: Buffer

    private var remaining: Long

    init {
        if (limited == null) throw NullPointerException("limited can not be null")
        if (limit <= 0) throw IllegalArgumentException("limit has to be grater than 0")
        this.buffer = limited
        this.remaining = limit
    }

    override fun write(source: Buffer, byteCount: Long) {
        if (remaining > 0) {
            // For example, with a limit of 10, writes of 6 and 8 bytes keep 6 and then 4. Every
            // write after that is ignored.
            val toWrite = minOf(remaining, byteCount)
            buffer.write(source, toWrite)
            remaining -= toWrite
        }
    }

    override fun flush() {
        buffer.flush()
    }

    override fun timeout(): Timeout = Timeout.NONE

    override fun close() {
        buffer.close()
    }
}
