/*
 * A Robolectric test feeds known bytes to ShadowAudioRecord, records them to a WAV file, and
 * checks the 44-byte header fields and that the data equals the input exactly. The source is
 * cleared after each test.
 */
package app.recording

import io.brinenex.lark.feedMicrophone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun writesWavHeaderAndTheSamplesItWasFed() {
        // Byte i is (i × 7) mod 256, so a dropped or reordered chunk changes the data.
        val fed = ByteArray(150_000) { (it * 7).toByte() } // more than one read buffer, then nothing
        val pos = feedMicrophone(fed)
        val dir = RuntimeEnvironment.getApplication().filesDir
        val out = File(dir, "rec.wav")
        val recorder = AudioRecorder(out.path, dir.path)
        recorder.startRecording()
        val deadline = System.currentTimeMillis() + 10_000
        // The test waits until every fed byte has been read, or 10 s have passed, before stopping.
        while (pos.get() < fed.size && System.currentTimeMillis() < deadline) Thread.sleep(5)
        recorder.stopRecording()

        val wav = out.readBytes()
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF WAVEfmt data", String(wav, 0, 4) + " " + String(wav, 8, 8) + String(wav, 36, 4))
        // With 150 000 bytes, the RIFF size is 36 + 150 000 = 150 036. The fmt chunk is 16 bytes,
        // format 1, one channel at 48 000 Hz. The byte rate is 48 000 × 2 = 96 000, the block
        // align is 2, there are 16 bits per sample, and the data size is 150 000.
        assertEquals(listOf(36 + fed.size, 16, 1, 1, 48000, 96000, 2, 16, fed.size),
            listOf(h.getInt(4), h.getInt(16), h.getShort(20).toInt(), h.getShort(22).toInt(), h.getInt(24),
                h.getInt(28), h.getShort(32).toInt(), h.getShort(34).toInt(), h.getInt(40)))
        assertArrayEquals(fed, wav.copyOfRange(44, wav.size))
        // Stopping must also remove the temporary raw file under the Lark directory.
        assertFalse(File(dir, "Lark/record_temp.raw").exists())
    }
}
