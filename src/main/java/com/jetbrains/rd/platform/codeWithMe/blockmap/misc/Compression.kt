package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.io.IOException
import java.util.zip.InflaterInputStream

// Inflates zlib data into output, which must be exactly the decompressed size.
fun decompress(input: ByteArray, output: ByteArray) {
  InflaterInputStream(input.inputStream()).use { stream ->
    val read = stream.readNBytes(output, 0, output.size)
    if (read != output.size || stream.read() != -1) {
      throw IOException("Decompressed size differs from the expected ${output.size} bytes")
    }
  }
}
