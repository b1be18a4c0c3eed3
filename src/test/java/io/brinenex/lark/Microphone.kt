package io.brinenex.lark

import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.atomic.AtomicInteger

/** The microphone (Robolectric's AudioRecord) hears [bytes], then nothing; returns the count of bytes taken so far. */
fun feedMicrophone(bytes: ByteArray): AtomicInteger {
    val taken = AtomicInteger()
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val n = minOf(size, bytes.size - taken.get())
            System.arraycopy(bytes, taken.getAndAdd(n), buffer, offset, n)
            return n
        }
    })
    return taken
}
