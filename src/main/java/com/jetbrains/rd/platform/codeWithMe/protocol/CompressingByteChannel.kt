/*
 * Compresses traffic on a byte channel with raw deflate: writes are deflated into the wrapped
 * channel and reads are inflated from it, each through a 64 KiB stream buffer and scratch array. A
 * single-buffer write flushes at once, while a gathering write flushes only after its whole batch.
 * The two counters tally uncompressed bytes in each direction.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.ExecutionException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlin.math.min

class CompressingByteChannel(
  private val underlying: ByteChannel,
  compressionLevel: Int = Deflater.BEST_SPEED,
) : ByteChannel, GatheringByteChannel {

  // Raw deflate streams (no zlib header) over the underlying channel
  private val inflater = Inflater(true)
  private val inflateStream = InflaterInputStream(Channels.newInputStream(underlying), inflater, 65536)
  private val deflater = Deflater(compressionLevel, true)
  /**
   * The final true turns on sync flushing, so each flush pushes out a complete block the peer can
   * inflate at once instead of leaving data held in the deflater.
   */
  private val deflateStream = DeflaterOutputStream(Channels.newOutputStream(underlying), deflater, 65536, true)
  private val readBuffer = ByteArray(65536)
  private val writeBuffer = ByteArray(65536)

  /**
   * Counts uncompressed bytes handed to the deflater, not bytes that reach the wrapped channel.
   */
  var rawBytesWritten: Long = 0
    private set
  var rawBytesRead: Long = 0
    private set

  override fun close() {
    try {
      // Writes the last deflate block, so it has to run before the wrapped channel is closed
      // below.
      deflateStream.finish()
    } catch (e: IOException) {
      logger.debug(e)
    } catch (e: ExecutionException) {
      if (e.cause is IOException) {
        logger.debug(e)
      } else {
        throw e
      }
    }
    deflater.end()
    underlying.close()
    inflater.end()
  }

  override fun isOpen(): Boolean = underlying.isOpen

  override fun read(dst: ByteBuffer?): Int {
    return try {
      if (dst == null) return 0
      // Asks for at most 64 KiB per call: with 100000 bytes free in dst, no more than 65536 are
      // filled.
      val len = inflateStream.read(readBuffer, 0, min(dst.remaining(), readBuffer.size))
      if (len < 0) len
      else {
        dst.put(readBuffer, 0, len)
        rawBytesRead += len
        len
      }
    } catch (e: EOFException) {
      logger.debug(e)
      -1
    }
  }

  override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long {
    var written = 0L
    for (i in offset until offset + length) {
      written += doWrite(srcs[i], flush = false).toLong()
      // Stop at the first buffer that could not be consumed entirely
      if (srcs[i].hasRemaining()) break
    }
    // A single flush covers the whole batch rather than one per buffer.
    deflateStream.flush()
    return written
  }

  override fun write(srcs: Array<out ByteBuffer>): Long = write(srcs, 0, srcs.size)

  override fun write(src: ByteBuffer?): Int = doWrite(src, flush = true)

  private fun doWrite(src: ByteBuffer?, flush: Boolean): Int {
    if (src == null) return 0
    // Takes at most 64 KiB: with 100000 bytes remaining, 65536 are written and 34464 stay in src
    // for the caller to retry.
    val len = min(src.remaining(), writeBuffer.size)
    src.get(writeBuffer, 0, len)
    deflateStream.write(writeBuffer, 0, len)
    rawBytesWritten += len
    if (flush) {
      deflateStream.flush()
    }
    return len
  }

  companion object {
    private val logger = Logger.getInstance(CompressingByteChannel::class.java)
  }
}
