package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Random
import kotlinx.serialization.Serializable

// A file of the directory: its path relative to the directory ('/'-separated), its size and its chunks in order,
// given as indices into DirBlockMap.chunks.
@Serializable
data class FileInfo(val name: String, val size: Long, val chunkIndices: List<Int>)

// A distinct chunk of the directory: hash of its bytes and its length.
@Serializable
data class ChunkInfo(val hash: String, val size: Int)

// A chunk placed in a file (offset, size); downloaded chunks carry their bytes in data.
@Serializable
class Chunk(val hash: String, val offset: Long = 0, val size: Int = 0, val data: ByteArray = ByteArray(0))

// Gear table of the content-defined chunking; a fixed seed keeps cut points equal on every machine.
private val GEAR = Random(0x6a09e667L).let { random -> LongArray(256) { random.nextLong() } }

// Cuts data into chunks of minSize..maxSize bytes at content-defined points (FastCDC style, about normalSize long);
// returns the end offset of each chunk.
private fun cutPoints(data: ByteArray, minSize: Int, normalSize: Int, maxSize: Int): List<Int> {
  val bits = 31 - Integer.numberOfLeadingZeros(normalSize)
  val ends = mutableListOf<Int>()
  var start = 0
  while (start < data.size) {
    val limit = minOf(data.size, start + maxSize)
    var end = minOf(limit, start + minSize)
    var hash = 0L
    while (end < limit) {
      hash = (hash shl 1) + GEAR[data[end].toInt() and 0xff]
      end++
      // stricter before the normal size, looser after it
      val maskBits = if (end - start < normalSize) bits + 1 else bits - 1
      if (hash ushr (64 - maskBits) == 0L) break
    }
    ends.add(end)
    start = end
  }
  return ends
}

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

private fun sha256(data: ByteArray, offset: Int = 0, length: Int = data.size): String {
  val digest = MessageDigest.getInstance("SHA-256")
  digest.update(data, offset, length)
  return digest.digest().toHex()
}

// Positions of a file's chunks inside that file.
internal fun DirBlockMap.chunksOf(file: FileInfo): List<Chunk> {
  var offset = 0L
  return file.chunkIndices.map { index ->
    val info = chunks[index]
    Chunk(info.hash, offset, info.size).also { offset += info.size }
  }
}

fun createDirBlockMap(dir: String): DirBlockMap {
  val defaults = DirBlockMap()
  val root = File(dir)
  val chunks = mutableListOf<ChunkInfo>()
  val chunkIndex = HashMap<String, Int>()
  val fileInfos = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
    val data = file.readBytes()
    var start = 0
    val indices = cutPoints(data, defaults.minSize, defaults.normalSize, defaults.maxSize).map { end ->
      val info = ChunkInfo(sha256(data, start, end - start), end - start)
      start = end
      chunkIndex.getOrPut(info.hash) { chunks.add(info); chunks.size - 1 }
    }
    FileInfo(file.relativeTo(root).invariantSeparatorsPath, data.size.toLong(), indices)
  }.toList()
  return defaults.copy(fileInfos = fileInfos, chunks = chunks)
}

// Every chunk available in the local directories: hash -> (file holding it, its position there).
fun createLocalBlockMaps(localDirs: Map<String, DirBlockMap>): Map<String, Pair<Path, Chunk>> {
  val result = HashMap<String, Pair<Path, Chunk>>()
  for ((dir, blockMap) in localDirs) {
    for (file in blockMap.fileInfos) {
      for (chunk in blockMap.chunksOf(file)) {
        result.putIfAbsent(chunk.hash, Paths.get(dir, file.name) to chunk)
      }
    }
  }
  return result
}

// Chunks of a remote file that no local file holds, placed in that file: they must come from the network.
fun findRemoteChunks(remoteDirBlockMap: DirBlockMap, fileInfo: FileInfo, localChunks: Map<String, Pair<Path, Chunk>>): List<Chunk> {
  return remoteDirBlockMap.chunksOf(fileInfo).filter { it.hash !in localChunks }
}

// Stable name for a directory: hash of its absolute normalised path.
fun getPathHash(dir: String): String {
  return sha256(Paths.get(dir).toAbsolutePath().normalize().toString().toByteArray())
}
