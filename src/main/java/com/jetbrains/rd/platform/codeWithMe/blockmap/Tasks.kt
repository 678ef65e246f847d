package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.RandomAccessFile
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction

// Creates the output file at its final size so that chunks can be written into it in any order.
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val file = Paths.get(outputPath, fileInfo.name).toFile()
    file.parentFile?.mkdirs()
    RandomAccessFile(file, "rw").use { it.setLength(fileInfo.size) }
  }
}

// Writes the downloaded chunks of a file at their offsets; a chunk missing from the bundle is fetched by its hash.
class NetFileTask(private val fileInfo: FileInfo,
                  private val chunks: List<Chunk>,
                  private val chunksMap: Map<String, Chunk>,
                  private val releaseGetter: ReleaseGetter,
                  private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { out ->
      for (chunk in chunks) {
        val data = chunksMap[chunk.hash]?.data ?: releaseGetter.get(chunk.hash)
        if (data.size != chunk.size) {
          throw RuntimeException("Chunk ${chunk.hash} of ${fileInfo.name} has ${data.size} bytes, expected ${chunk.size}")
        }
        out.seek(chunk.offset)
        out.write(data)
      }
    }
  }
}

// Copies the chunks of a file that local files already hold from those files into the output file.
class CopyChunksFromFileTask(private val localDirs: Map<String, DirBlockMap>,
                             private val remoteDirBlockMap: DirBlockMap,
                             private val localChunks: Map<String, Pair<Path, Chunk>>,
                             private val fileInfo: FileInfo,
                             private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val sources = HashMap<Path, RandomAccessFile>()
    try {
      RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { out ->
        for (chunk in remoteDirBlockMap.chunksOf(fileInfo)) {
          val (path, local) = localChunks[chunk.hash] ?: continue
          val source = sources.getOrPut(path) { RandomAccessFile(path.toFile(), "r") }
          val bytes = ByteArray(local.size)
          source.seek(local.offset)
          source.readFully(bytes)
          out.seek(chunk.offset)
          out.write(bytes)
        }
      }
    } finally {
      sources.values.forEach { it.close() }
    }
  }
}
