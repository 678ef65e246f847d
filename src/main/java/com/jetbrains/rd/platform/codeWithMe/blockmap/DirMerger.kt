/*
 * Rebuilds a directory at outputPath to match a remote block map, reusing chunks from local
 * directories and downloading the rest. merge() starts three downloads on a shared network pool: a
 * size/checksum file, the compressed remote DirBlockMap and the compressed chunk list. While they
 * run, it builds local chunk maps. It then verifies the sizes, decodes both protobuf payloads,
 * pre-creates every output file, and runs three phases in order, each joined before the next: file
 * creation, network writes for files that need remote chunks, and copying of chunks from local
 * files. Messages are kept in an encoded table and decoded on first use by decryptString.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * NET_PARALLELISM sizes the one pool used both for the three initial downloads and later for every
 * NetFileTask. WRITE_PARALLELISM sizes the disk-copy pool, and twice that value sizes the
 * file-creation pool.
 */
class DirMerger(private val localDirs: Map<String, DirBlockMap>,
                private val desiredVersion: DesiredVersion,
                private val outputPath: String,
                private val NET_PARALLELISM: Int = 3,
                private val WRITE_PARALLELISM: Int = 5) {
  fun merge() {
    val stringKey = 3187737344655L
    val startTime = System.currentTimeMillis()
    val netPool = ForkJoinPool(NET_PARALLELISM)
    val releaseGetter = ReleaseGetter(desiredVersion)
    val sizeFileTask = DownloadFile(decryptString(871615500 - 14335, -871615500 - -12419, stringKey.toInt()),
                                    releaseGetter)
    netPool.submit(sizeFileTask)
    val bytesFileTask = DownloadFile(decryptString(871615500 - 14338, -871615500 - 8857, stringKey.toInt()), releaseGetter)
    netPool.submit(bytesFileTask)
    val remoteBlocksFileTask = DownloadFile(decryptString(871615500 - 14337, -871615500 - -1555, stringKey.toInt()), releaseGetter)
    netPool.submit(remoteBlocksFileTask)
    // Runs on the calling thread after the three downloads are submitted, so building the local
    // maps overlaps with the network transfers.
    val localChunks = createLocalBlockMaps(localDirs)
    val sizes = getSizes(sizeFileTask)
    val blockMapSizes = sizes.first
    val chunksSizes = sizes.second
    val bytesDownloaded = bytesFileTask.get()
    // blockMapSizes.second is the expected compressed length and .first the decompressed length
    // used to size the buffer below. For example, sizes "900;300;…" expect 300 downloaded bytes
    // that expand into a 900-byte array.
    if (bytesDownloaded.size != blockMapSizes.second) {
      throw RuntimeException(decryptString(871615500 - 14340, 871615500 - 14575, stringKey.toInt()))
    }
    val array = ByteArray(blockMapSizes.first)
    decompress(bytesDownloaded, array)
    val remoteDirBlockMap: DirBlockMap = ProtoBuf.decodeFromByteArray(array)

    val filesToBlocksOfInput = mutableMapOf<FileInfo, List<Chunk>>()
    // Every name is checked before any file is created, so one bad entry aborts the merge with
    // nothing written.
    for (fileInfo in remoteDirBlockMap.fileInfos) {
      checkInsideOutput(fileInfo.name)
    }
    for (fileInfo in remoteDirBlockMap.fileInfos) {
      val createFile = Paths.get(outputPath, fileInfo.name).toFile()
      if (!createFile.exists()) {
        createFile.parentFile?.mkdirs()
        createFile.createNewFile()
      }
      // The chunk list found here is kept per file. An empty list later excludes that file from
      // the network phase.
      val filesToBlocks = findRemoteChunks(remoteDirBlockMap, fileInfo, localChunks)
      filesToBlocksOfInput[fileInfo] = filesToBlocks
    }
    val chunksDownloaded = remoteBlocksFileTask.get()
    if (chunksDownloaded.size != chunksSizes.second) {
      throw RuntimeException(decryptString(871615500 - 14341, 871615500 + 10539, stringKey.toInt()))
    }
    val chunksArray = ByteArray(chunksSizes.first)
    decompress(chunksDownloaded, chunksArray)
    val chunksList: List<Chunk> = ProtoBuf.decodeFromByteArray(chunksArray)
    // Chunks are keyed by hash. If two chunks share a hash, associateBy keeps the last one.
    val chunksMap = chunksList.associateBy { it.hash }

    // Elapsed milliseconds become fractional seconds, e.g. 2500 ms prints as 2.5.
    val downloadTime = (System.currentTimeMillis() - startTime)/1000f
    println(decryptString(871615500 - 14346, 871615500 + 1172, stringKey.toInt())+downloadTime+"")

    var timerStart = System.currentTimeMillis()
    val filesPool = ForkJoinPool(WRITE_PARALLELISM*2)
    val filesTasks = mutableListOf<ForkJoinTask<*>>()
    // All CreateFileTasks must finish (joined below) before any network or disk writes start.
    for (fileInfo in remoteDirBlockMap.fileInfos) {
      filesTasks.add(filesPool.submit(CreateFileTask(fileInfo, outputPath)))
    }
    for (task in filesTasks) {
      task.join()
    }
    val creationSpeed = (System.currentTimeMillis() - timerStart)/1000f
    println(decryptString(871615500 - 14345, 871615500 - 5558, stringKey.toInt())+creationSpeed+"")
    timerStart = System.currentTimeMillis()

    val filteredMap = mutableMapOf<FileInfo, List<Chunk>>()
    for ((k, v) in filesToBlocksOfInput) {
      if (v.isEmpty()) continue
      filteredMap[k] = v
    }
    val tasks = ArrayList<ForkJoinTask<*>>(filteredMap.size)
    // The network pool is reused here, so at most NET_PARALLELISM files receive remote chunks at
    // once.
    for ((info, chunks) in filteredMap) {
      tasks.add(netPool.submit(NetFileTask(info, chunks, chunksMap, releaseGetter, outputPath)))
    }
    for (task in tasks) {
      task.join()
    }
    val netWriteSpeed = (System.currentTimeMillis() - timerStart)/1_000f
    println(decryptString(871615500 - 14348, 871615500 - 16357, stringKey.toInt())+netWriteSpeed+"")
    timerStart = System.currentTimeMillis()

    val diskWritePool = ForkJoinPool(WRITE_PARALLELISM)
    val diskWriteTasks = mutableListOf<ForkJoinTask<*>>()
    // Every remote file gets a copy task, including files that had no remote chunks.
    for (fileInfo in remoteDirBlockMap.fileInfos) {
      val diskWriteTask = CopyChunksFromFileTask(localDirs, remoteDirBlockMap, localChunks, fileInfo, outputPath)
      diskWriteTasks.add(diskWritePool.submit(diskWriteTask))
    }
    for (task in diskWriteTasks) {
      task.join()
    }
    val diskWriteSpeed = (System.currentTimeMillis() - timerStart)/1_000f
    println(decryptString(871615500 - 14347, -871615500 - 3794, stringKey.toInt())+diskWriteSpeed+"")
  }

  /**
   * Both paths are made absolute and normalized, so ".." segments are resolved before comparison.
   * For example, with outputPath "out", "a/b.txt" passes, while "../x" and "" (which resolves to
   * the base itself) throw.
   */
  private fun checkInsideOutput(name: String) {
    val base = Paths.get(outputPath).toAbsolutePath().normalize()
    val target = Paths.get(outputPath, name).toAbsolutePath().normalize()
    if (target == base || !target.startsWith(base)) {
      throw RuntimeException("File path is outside of the output directory: $name")
    }
  }

  /**
   * The size file must hold five ';'-separated fields: block-map decompressed and compressed size,
   * chunk-list decompressed and compressed size, and a Base64 digest. The result is returned as
   * ((fields 0, 1), (fields 2, 3)).
   */
  private fun getSizes(sizeFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val stringKey = 35979446065005L
    val sizeFileBytes = sizeFileTask.get()
    val sizeFileString = String(sizeFileBytes, StandardCharsets.UTF_8)

    val split = sizeFileString.split(';')
    if (split.size != 5){
      throw RuntimeException(decryptString(505012710 + 22552, -505012710 - 14597, stringKey.toInt()))
    }
    // The digest covers the four size fields joined with no separator. For example, "10;4;20;8;D"
    // is checked against the digest of "104208". This means field boundaries are not part of what
    // is checked.
    val check1 = split[0]+""+split[1]+""+split[2]+""+split[3]
    val checkFromString = Base64.getEncoder().encodeToString(
      MessageDigest.getInstance(decryptString(505012710 + 22553, -505012710 - 20684, stringKey.toInt()))
        .digest(check1.toByteArray()))
    if (checkFromString != split[4]){
      throw RuntimeException(decryptString(505012710 + 22547, 505012710 + 39405, stringKey.toInt()))
    }

    // Parsing happens only after the digest matches. A non-numeric field throws
    // NumberFormatException from parseInt.
    val blockMapSizes = Integer.parseInt(split[0]) to Integer.parseInt(split[1])
    val chunksSizes = Integer.parseInt(split[2]) to Integer.parseInt(split[3])

    return blockMapSizes to chunksSizes
  }

  companion object{
    // Byte substitution used to derive the per-string keys
    private val SUBSTITUTION_TABLE = intArrayOf(
      198, 226, 78, 18, 115, 193, 205, 111, 92, 211,
      63, 177, 167, 231, 235, 61, 16, 144, 218, 15,
      105, 194, 222, 5, 44, 242, 137, 170, 89, 88,
      79, 208, 123, 233, 0, 155, 114, 248, 164, 190,
      132, 172, 35, 125, 232, 74, 179, 21, 82, 20,
      243, 180, 70, 175, 17, 237, 126, 91, 42, 229,
      128, 145, 236, 158, 189, 254, 98, 253, 13, 43,
      139, 99, 250, 149, 207, 152, 7, 33, 227, 24,
      101, 75, 83, 80, 153, 151, 187, 117, 223, 210,
      56, 247, 106, 19, 217, 163, 173, 183, 110, 6,
      251, 8, 213, 68, 112, 81, 50, 64, 47, 244,
      39, 94, 214, 216, 195, 136, 168, 52, 147, 239,
      191, 224, 121, 221, 34, 134, 108, 234, 57, 67,
      215, 160, 130, 204, 199, 200, 140, 182, 93, 1,
      14, 154, 27, 48, 165, 197, 118, 120, 124, 146,
      162, 192, 25, 58, 10, 252, 23, 196, 37, 11,
      156, 22, 29, 241, 51, 230, 184, 245, 90, 212,
      100, 104, 249, 148, 102, 109, 157, 87, 3, 76,
      138, 31, 176, 159, 9, 188, 150, 142, 59, 38,
      119, 103, 36, 65, 45, 166, 238, 69, 66, 62,
      49, 255, 30, 85, 169, 141, 131, 46, 32, 40,
      84, 73, 143, 41, 71, 55, 228, 209, 174, 113,
      129, 219, 178, 86, 225, 60, 26, 240, 185, 28,
      77, 54, 246, 186, 127, 220, 133, 161, 135, 2,
      203, 181, 206, 107, 97, 96, 202, 95, 4, 12,
      116, 171, 201, 122, 53, 72)

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table; the first blob uses seed 109, the second seed 74
    init {
      val strings = arrayOfNulls<String>(22)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // Each part's length is stored as the character that follows it in the blob. The first
      // length comes from this initial value, and the index++ at the loop top skips the stored
      // length character.
      var partLength = '\t'.code
      var index = -1
      var seed = 109
      var lastBlob = false
      while (true) {
        index++
        val chars = blob.substring(index, index + partLength).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with the blob's seed combined with one of seven masks, chosen
          // by position modulo 7.
          val mask = when (pos % 7) {
            0 -> 26
            1 -> 122
            2 -> 46
            3 -> 59
            4 -> 56
            5 -> 79
            else -> 3
          }
          chars[pos] = (chars[pos].code xor (seed xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        strings[count++] = String(chars).intern()
        index += partLength
        // When the current blob is used up, decoding switches once to the second blob with its own
        // first length and seed, then stops.
        if (index < blobLength) {
          partLength = blob[index].code
          continue
        }
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        partLength = '+'.code
        index = -1
        seed = 74
        lastBlob = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(22)
    }

    // Decrypts a table entry on first use and caches it
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR 0x2e81. Callers pass stringKey.toInt(),
      // which keeps only the low 32 bits of their Long constant.
      val slot = (index xor key xor 0x2e81) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first encoded character selects a shift from the substitution table. The shift is
        // subtracted from the low byte of seed XOR key to give the even-position key, and from the
        // next byte to give the odd-position key, wrapping modulo 256. For example, a byte of 10
        // with a shift of 200 gives -190 + 256 = 66.
        val shift = SUBSTITUTION_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each use, the key is rotated right by 3 within 8 bits and XORed with the
            // decoded character. This makes each key depend on all earlier decoded characters at
            // the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Decoded text is cached in the slot, so later calls with the same slot return it without
        // recomputing.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
