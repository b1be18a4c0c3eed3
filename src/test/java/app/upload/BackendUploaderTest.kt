package app.upload

import backend.BackendStandIn
import com.fasterxml.jackson.databind.ObjectMapper
import io.brinenex.lark.model.additional_data.Device
import io.brinenex.lark.model.additional_data.MobileApp
import io.brinenex.lark.model.additional_data.User
import io.brinenex.lark.model.answer.ResponseFromBackend
import io.brinenex.lark.model.field_data.FieldRecording
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class BackendUploaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = BackendStandIn.start(0)

    @After
    fun stop() = standIn.stop()

    /**
     * Writes the 44-byte PCM WAV header, then the samples, always to the same file, r.wav. The
     * header holds the RIFF size (36 plus data bytes), a 16-byte fmt chunk with format 1, one
     * channel, 48000 Hz, a byte rate of 96000 (48000 × 2), block align 2 and 16 bits, then the
     * data size; 4800 samples give 9600 data bytes and a 9644-byte file.
     */
    private fun wav(samples: ShortArray) = File(context.filesDir, "r.wav").apply {
        val b = ByteBuffer.allocate(44 + 2 * samples.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * samples.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(48000).putInt(96000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * samples.size)
        samples.forEach { b.putShort(it) }
        writeBytes(b.array())
    }

    private fun upload(file: File, url: String = standIn.url()): ResponseFromBackend {
        // The property is set on every call because the failure cases point the uploader at other
        // URLs.
        System.setProperty("lark.uploadUrl", url)
        val recording = FieldRecording(file).apply { initCurrentDateTime() }
        val json = BackendUploader().uploadRecording(recording, User(), Device(context), MobileApp())
        return ObjectMapper().readValue(json, ResponseFromBackend::class.java)
    }

    @Test
    fun uploadReturnsTheAnswerComputedFromTheRecording() {
        // 2 kHz (24 samples a period at 48 kHz), RMS 8000/sqrt(2)
        val reply = upload(wav(ShortArray(48000) { (8000 * Math.sin(Math.PI * it / 12)).toInt().toShort() }))
        assertEquals("OK", reply.result)
        assertEquals("Turdus merula", reply.answer[0].species.speciesNameLatin)
        assertEquals(0.69, reply.answer[0].probability, 0.01)
        assertTrue(reply.answer[1].probability < reply.answer[0].probability)
    }

    @Test
    fun silenceAndFailuresGiveTheirReplies() {
        // 4800 zero samples are 0.1 s of silence at 48 kHz; the upload still succeeds but carries
        // an empty answer.
        val silent = upload(wav(ShortArray(4800)))
        assertEquals("OK" to 0, silent.result to silent.answerSize)
        // Binding port 0 gets a free port, and use closes the socket again, so nothing listens
        // there when the upload connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        for ((message, reply) in listOf(
            "" to upload(wav(ShortArray(1)), standIn.url().replace("/upload", "/elsewhere")),
            "\n(network error)" to upload(wav(ShortArray(1)), "http://127.0.0.1:$closedPort/upload"),
            "\n(filesystem error)" to upload(File(context.filesDir, "missing.wav")),
        )) assertEquals("Error" to "Unable to upload the recording$message", reply.result to reply.message)
    }
}
