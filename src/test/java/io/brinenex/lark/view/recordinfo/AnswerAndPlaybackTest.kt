/*
 * Robolectric tests of RecordInfoActivity against a local HTTP server started by BackendStandIn.
 * The server's URL is put in the lark.uploadUrl system property, so the app uploads there. Each
 * test first writes the usage counter file, inserts a WAV record and marks it as CurrentRecord,
 * then opens the activity and waits for a title. Together they check identification, playback,
 * silence, a failed upload retried later and the daily limit with premium. The last test checks
 * the confidence bars of the answer adapter alone. stop shuts the server down and drops app
 * singletons after each test.
 */
package io.brinenex.lark.view.recordinfo

import io.brinenex.lark.dropAppSingletons
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import answers.AnswerElementAdapter
import backend.BackendStandIn
import io.brinenex.lark.R
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import io.brinenex.lark.billing.localdb.LocalBillingDb
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.model.species.Species
import io.brinenex.lark.view.subscription.SubscriptionActivity
import io.brinenex.lark.view.wiki.WikiActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AnswerAndPlaybackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = FieldRecordsDb.getDatabase(app).getFieldRecordDao()
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free port
     * and sets the property to match.
     */
    private var standIn = BackendStandIn.start(0).also { System.setProperty("lark.uploadUrl", it.url()) }

    @After
    fun stop() {
        standIn.stop()
        dropAppSingletons()
    }

    /** Stores the current record: a second of a 2 kHz tone (the stand-in hears a blackbird), or of silence. */
    private fun record(sound: Boolean = true): FieldRecord {
        val record = FieldRecord().apply { initRecordFileName("wav"); initFile(app.filesDir); initCurrentDateTime() }
        // The header takes 44 bytes. The RIFF size is 36 plus the data size, followed by a 16-byte
        // fmt chunk: PCM format 1, one channel, 48,000 Hz, 96,000 bytes per second, 2 bytes per
        // sample frame, 16 bits. Then comes a data chunk of 96,000 bytes.
        val wav = ByteBuffer.allocate(44 + 96000).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + 96000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
            .putShort(1).putInt(48000).putInt(96000).putShort(2).putShort(16).put("data".toByteArray()).putInt(96000)
        // 48,000 samples make one second. sin(π·i/12) repeats every 24 samples, so 48,000 / 24 =
        // 2,000 Hz at amplitude 8,000. The silent case writes zeros.
        repeat(48000) { wav.putShort(if (sound) (8000 * sin(Math.PI * it / 12)).toInt().toShort() else 0) }
        record.getFile()!!.writeBytes(wav.array())
        // The insert runs on its own thread and join waits for it, so the record exists before the
        // activity looks it up.
        thread { dao.insert(record) }.join()
        CurrentRecord.select(record.getRecordId(), true)
        return record
    }

    private fun stored(record: FieldRecord): FieldRecord {
        var found: FieldRecord? = null
        thread { found = dao.findRecord(record.getRecordId()) }.join()
        return found!!
    }

    /** The usage counter's saved count and pause (from now, negative: over). */
    private fun usage(count: Int, pauseMillis: Long) =
        File(app.filesDir, "usageCounter.bn").writeText("$count,${System.currentTimeMillis() + pauseMillis}")

    /**
     * Stores a billing state row on a separate thread and waits for it. The limit test relies on
     * the activity reacting to this row while open.
     */
    private fun premium(premium: Boolean) =
        thread { LocalBillingDb.getInstance(app).billingStateDao().insert(BillingState(premium)) }.join()

    private fun open(): Activity = Robolectric.buildActivity(RecordInfoActivity::class.java).setup().get()

    /**
     * Hidden views count as empty text, so a title that is set but not shown never matches.
     */
    private fun Activity.shownText(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }

    /**
     * Polls for up to 15 s of real time. Each round advances the main looper by 20 ms, so posted
     * work and frames run, then sleeps 20 ms for the server and background threads. The final
     * assertTrue fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // frames too: lists lay out
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun Activity.waitForTitle(title: Int) = waitFor { shownText(R.id.titleTextView) == app.getString(title) }

    @Test
    fun identifiesTheRecordAndOpensTheWikiPageOfASpecies() {
        // Count 0 with the pause ended a second ago, so the upload is not held back.
        usage(0, -1000)
        val record = record()
        val activity = open()
        activity.waitForTitle(R.string.what_we_heard)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount > 0 }
        assertEquals("Common blackbird", list.getChildAt(0).findViewById<TextView>(R.id.textViewCommonName).text)
        // The answer is saved to the record, not only shown: its first species comes back from the
        // database.
        assertEquals("Turdus merula", stored(record).getAnswer()!![0].species.speciesNameLatin)
        list.getChildAt(0).performClick()
        val wiki = shadowOf(activity).nextStartedActivity
        assertEquals(WikiActivity::class.java.name, wiki.component!!.className)
        // The wiki link goes to the English page for the first species' Latin name, passed as the
        // "EXTRA" string extra.
        assertEquals("https://en.wikipedia.org/wiki/Turdus_merula", wiki.getStringExtra("EXTRA"))
    }

    @Test
    fun playsAndPausesTheRecording() {
        usage(0, -1000)
        val record = record()
        // ShadowMediaPlayer plays a path only after media info is registered for it. Here that is
        // 1,000 ms of duration with no preparation delay, so the maximum duration shows "0:01".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getFile()!!.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        val activity = open()
        waitFor { activity.shownText(R.id.playMaxDuration) == "0:01" }
        activity.findViewById<View>(R.id.playButton).performClick()
        assertTrue(activity.findViewById<View>(R.id.pauseButton).isShown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val progress = activity.findViewById<ProgressBar>(R.id.playProgress)
        // After 500 ms of looper time, the progress must lie in 300..600, which leaves slack
        // around the expected 500.
        assertTrue(progress.progress in 300..600)
        activity.findViewById<View>(R.id.pauseButton).performClick()
        val paused = progress.progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // While paused, 300 ms more must not move the progress.
        assertEquals(paused, progress.progress)
        assertTrue(activity.findViewById<View>(R.id.playButton).isShown)
    }

    @Test
    fun silentRecordGetsNoAnswerStoredAsEmpty() {
        usage(0, -1000)
        val record = record(sound = false)
        open().waitForTitle(R.string.we_can_not_hear_anything)
        // A silent record is stored with an empty answer list, unlike a failed upload, which
        // leaves the answer null.
        assertEquals(emptyList<AnswerElement>(), stored(record).getAnswer())
    }

    @Test
    fun offlineKeepsTheRecordToIdentifyLater() {
        // With the server stopped, the upload fails and the record keeps a null answer.
        standIn.stop()
        usage(0, -1000)
        val record = record()
        open().waitForTitle(R.string.unable_to_upload)
        assertNull(stored(record).getAnswer())
        // The new server listens on a new port, so the property must be set again before the
        // second open.
        standIn = BackendStandIn.start(0).also { System.setProperty("lark.uploadUrl", it.url()) }
        usage(0, -1000)
        open().waitForTitle(R.string.what_we_heard)
        // The tone is identified on the second try, and three species are saved to the same
        // record.
        assertEquals(3, stored(record).getAnswer()!!.size)
    }

    @Test
    fun pausedUserGetsTheLimitUnlessPremium() {
        premium(false)
        // Count 5, with a pause that lasts another hour.
        usage(5, 3600_000)
        val record = record()
        val activity = open()
        activity.waitForTitle(R.string.daily_limit_reached)
        // The held-back attempt leaves the saved count at 5.
        assertTrue(File(app.filesDir, "usageCounter.bn").readText().startsWith("5,"))
        assertNull(stored(record).getAnswer())
        // Tapping the limit explanation opens a dialog; its positive button leads to
        // SubscriptionActivity.
        activity.findViewById<View>(R.id.limitExplanationTextView).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Once premium is stored, the already open activity goes on to identify the record without
        // being reopened.
        premium(true)
        activity.waitForTitle(R.string.what_we_heard)
    }

    @Test
    fun confidenceBarFollowsTheProbability() {
        // The adapter needs onItemClicked overridden; an empty body is enough to bind rows.
        val adapter = object : AnswerElementAdapter() {
            override fun onItemClicked(item: AnswerElement) {}
        }
        // Probabilities on each side of two thresholds: 0.89 gets bar 3, 0.88 and 0.74 get bar 2,
        // and 0.73 gets bar 1. So one step lies between 0.88 and 0.89 and the other between 0.73
        // and 0.74.
        val probabilities = listOf(0.89, 0.88, 0.74, 0.73)
        adapter.setAnswers(probabilities.map { AnswerElement(Species("Turdus merula", "Common blackbird"), it) })
        val bars = probabilities.indices.map { position ->
            val holder = adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, position) }
            // createdFromResId tells which drawable resource was bound into the confidence bar.
            shadowOf(holder.itemView.findViewById<ImageView>(R.id.confidenceBar).drawable).createdFromResId
        }
        assertEquals(listOf(R.drawable.confidence_bar_3, R.drawable.confidence_bar_2, R.drawable.confidence_bar_2, R.drawable.confidence_bar_1), bars)
    }
}
