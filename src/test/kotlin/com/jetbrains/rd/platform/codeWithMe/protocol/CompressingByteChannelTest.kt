/*
 * Runs two CompressingByteChannel instances over a loopback TCP connection. It checks that bytes
 * written on one side are read back unchanged on the other, that write results and the raw byte
 * counters count uncompressed bytes, and that a gathering write can stop partway through.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

class CompressingByteChannelTest {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val writer = CompressingByteChannel(SocketChannel.open(server.localAddress))
  /**
   * accept returns here only because the writer field above has already connected; swapping the
   * two fields would leave accept blocked forever.
   */
  private val reader = CompressingByteChannel(server.accept())

  @AfterEach
  fun closeAll() {
    writer.close()
    reader.close()
    server.close()
  }

  private fun bytes(size: Int, seed: Int) = ByteArray(size) { (it % 251 + seed).toByte() }

  private fun readExactly(size: Int): ByteArray {
    val buffer = ByteBuffer.allocate(size)
    // A read may return fewer bytes than asked, so this loops until the buffer is full; check
    // fails on end of stream (-1) or on an empty read.
    while (buffer.hasRemaining()) check(reader.read(buffer) > 0)
    return buffer.array()
  }

  @Test
  fun `what one side writes the other reads back, counted raw`() {
    val single = bytes(1000, 1)
    val first = bytes(300, 2)
    val second = bytes(700, 3)
    assertEquals(1000, writer.write(ByteBuffer.wrap(single)))
    assertEquals(1000L, writer.write(arrayOf(ByteBuffer.wrap(first), ByteBuffer.wrap(second))))

    assertArrayEquals(single, readExactly(1000))
    assertArrayEquals(first + second, readExactly(1000))
    assertEquals(2000L, writer.rawBytesWritten)
    assertEquals(2000L, reader.rawBytesRead)

    writer.close()
    assertEquals(-1, reader.read(ByteBuffer.allocate(16)))
  }

  @Test
  fun `a gathering write stops at the first buffer not consumed whole`() {
    val big = ByteBuffer.wrap(bytes(70 * 1024, 4))
    val small = ByteBuffer.wrap(bytes(10, 5))
    // 70 × 1024 = 71680 bytes are offered first; 65536 of them are taken, 6144 stay in big, and
    // small is not touched.
    assertEquals(65536L, writer.write(arrayOf(big, small)))
    assertEquals(70 * 1024 - 65536, big.remaining())
    assertEquals(10, small.remaining())
    assertArrayEquals(bytes(70 * 1024, 4).copyOf(65536), readExactly(65536))
  }
}
