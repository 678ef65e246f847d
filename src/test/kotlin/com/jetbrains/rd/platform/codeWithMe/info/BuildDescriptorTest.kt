/*
 * Checks the byte layout of BuildDescriptor.toBase64 by decoding it and reading each field back in
 * order with a DataInputStream, then checks hasFlag and how encode turns dates into int seconds.
 */
package com.jetbrains.rd.platform.codeWithMe.info

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.util.Base64
import java.util.Date

class BuildDescriptorTest {
  /**
   * The date is 999 ms past a whole second, so encode giving 1_700_000_000 shows that it
   * truncates, where rounding would give 1_700_000_001.
   */
  private val date = Date(1_700_000_000_999L)

  @Test
  fun `toBase64 writes the descriptor and each session entry`() {
    val entries = listOf(SessionInfo("host-a", "alice", "/a", date, 5990, true, 1),
                         SessionInfo("host-b", "bob", "/b", null, 5991, false, 2))
    val descriptor = BuildDescriptor("name", "1.2", date, 42, entries, 0b101)

    val input = DataInputStream(Base64.getDecoder().decode(descriptor.toBase64()).inputStream())
    assertEquals(0b101, input.readInt())
    assertEquals("name", input.readUTF())
    assertEquals("1.2", input.readUTF())
    assertEquals(1_700_000_000, input.readInt())
    assertEquals(42, input.readInt())
    assertEquals(2, input.readInt())
    for (entry in entries) {
      assertEquals(entry.flags, input.readInt())
      assertEquals(entry.host, input.readUTF())
      assertEquals(entry.user, input.readUTF())
      assertEquals(entry.path, input.readUTF())
      // Bob's null timestamp is written as 0, as the second test shows.
      assertEquals(BuildDescriptor.encode(entry.timestamp), input.readInt())
      assertEquals(entry.port, input.readInt())
      assertEquals(entry.secure, input.readBoolean())
    }
    // A result of -1 means the stream has ended, so nothing follows the last entry.
    assertEquals(-1, input.read())

    // 0b101 has the 0b100 bit set and the 0b010 bit clear.
    assertTrue(descriptor.hasFlag(0b100))
    assertFalse(descriptor.hasFlag(0b010))
  }

  @Test
  fun `dates are encoded in whole seconds and a missing date as zero`() {
    assertEquals(1_700_000_000, BuildDescriptor.encode(date))
    assertEquals(0, BuildDescriptor.encode(null))
  }
}
