/*
 * Feeds an in-memory byte array to the media framework through MediaDataSource's random-access
 * read interface.
 */
package com.prisavik.studio.ui.dialog.square

import android.media.MediaDataSource
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
internal class ByteArrayMediaDataSource(private val data: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Take 10 bytes of data, position 8 and size 4: this copies 2 bytes into buffer at offset
        // and returns 2. Any position outside the data returns -1, which marks the end of the
        // data.
        if (position >= 0 && position < data.size) {
            val bytesToRead = minOf(size.toLong(), (data.size - position)).toInt()
            System.arraycopy(data, position.toInt(), buffer, offset, bytesToRead)
            return bytesToRead
        }
        return -1
    }

    override fun getSize(): Long = data.size.toLong()

    override fun close() {}
}
