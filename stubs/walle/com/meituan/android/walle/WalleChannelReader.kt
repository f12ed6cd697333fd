// Stand-in for Walle's channel reader (com.meituan.android.walle), which no registry here serves.
// It reads the channel where Walle packs it: an entry with the id 0x71777777 in the APK signing
// block, holding JSON such as {"channel":"xiaomi"}. Only the call the app makes is here.
package com.meituan.android.walle

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

object WalleChannelReader {

    private const val CHANNEL_BLOCK_ID = 0x71777777
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val MAGIC = "APK Sig Block 42"

    /**
     * The channel packed into the app's APK, or null when there is none.
     */
    fun getChannel(context: Context): String? = try {
        readChannel(File(context.applicationInfo.sourceDir))
    } catch (e: Exception) {
        null
    }

    private fun readChannel(apk: File): String? {
        if (!apk.isFile) return null
        RandomAccessFile(apk, "r").use { file ->
            val centralDirectory = centralDirectoryOffset(file) ?: return null
            if (centralDirectory < 32) return null
            val footer = read(file, centralDirectory - 24, 24)
            val blockSize = footer.long
            val magic = ByteArray(16).also { footer.get(it) }
            if (String(magic, Charsets.US_ASCII) != MAGIC) return null
            val pairs = read(file, centralDirectory - blockSize, (blockSize - 24).toInt())
            while (pairs.remaining() >= 12) {
                val length = pairs.long.toInt()
                val id = pairs.int
                val value = ByteArray(length - 4).also { pairs.get(it) }
                if (id == CHANNEL_BLOCK_ID) {
                    return JSONObject(String(value, Charsets.UTF_8)).optString("channel").ifEmpty { null }
                }
            }
            return null
        }
    }

    // The end of central directory record sits in the last 22 bytes plus a comment of up to 64 KiB.
    private fun centralDirectoryOffset(file: RandomAccessFile): Long? {
        val tail = minOf(file.length(), 22L + 0xffff).toInt()
        val buffer = read(file, file.length() - tail, tail)
        for (at in tail - 22 downTo 0) {
            if (buffer.getInt(at) == EOCD_SIGNATURE) return buffer.getInt(at + 16).toLong() and 0xffffffffL
        }
        return null
    }

    private fun read(file: RandomAccessFile, offset: Long, size: Int): ByteBuffer {
        val bytes = ByteArray(size)
        file.seek(offset)
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }
}
