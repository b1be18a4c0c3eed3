package io.brinenex.lark.activities.main

import io.brinenex.lark.feedMicrophone
import io.brinenex.lark.dropAppSingletons
import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.billing.viewmodel.BillingViewModel
import io.brinenex.lark.billing.localdb.LocalBillingDb
import backend.BackendStandIn
import io.brinenex.lark.R
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import io.brinenex.lark.activities.answer.AnswerActivity
import io.brinenex.lark.activities.no_answer.NoAnswerActivity
import io.brinenex.lark.view.subscription.SubscriptionActivity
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = BackendStandIn.start(0)

    /**
     * Runs before the screen is first built, because screen is lazy, so MainActivity starts from
     * this state.
     */
    init {
        System.setProperty("lark.uploadUrl", standIn.url())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // "0,0" means zero uses and a pause end of 0, so no pause is in force.
        usage("0,0")
        dropAppSingletons()
        // the screen keeps its state in statics: each test starts it as a new process would
        MainActivity::class.java.getDeclaredField("currentState").apply { isAccessible = true }.set(null, MainState.LOADING)
    }

    @After
    fun tearDown() {
        screen.pause().stop().destroy()
        standIn.stop()
        // Without this the next test's AudioRecord would still read from this test's source.
        ShadowAudioRecord.clearSource()
        usage("0,0") // leave no pause behind for later tests
        dropAppSingletons()
    }

    /** UsageCounter keeps its state in statics: start from a saved "count,pause end" */
    private fun usage(saved: String) {
        File(app.filesDir, "usageCounter.bn").writeText(saved)
        UsageCounter.instance.init(app)
    }

    /**
     * Being lazy lets a test set things up before onCreate, as the subscription test does with its
     * usage file.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity: MainActivity get() = screen.get()
    private fun text() = activity.findViewById<TextView>(R.id.textViewCurrentState).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The microphone hears [samples] (16-bit PCM, 48 kHz), then nothing; returns the count of bytes taken. */
    private fun hear(samples: ShortArray): AtomicInteger {
        // Splits each sample into two little-endian bytes. An even index takes the low byte, and
        // an odd index shifts the high byte down; toByte keeps the low 8 bits. Sample 1000
        // (0x03E8) gives 0xE8, 0x03.
        val bytes = ByteArray(samples.size * 2) { (samples[it / 2].toInt() shr (8 * (it % 2))).toByte() }
        return feedMicrophone(bytes)
    }

    private fun tapAndListen(samples: ShortArray) {
        val taken = hear(samples)
        activity.findViewById<View>(R.id.imageButtonMain).performClick()
        assertEquals(activity.getString(R.string.listening), text())
        assertTrue(shown(R.id.imageButtonCancel) && shown(R.id.soundRound))
        // Every sample is two bytes, so the wait ends when the app has read the whole buffer.
        until { taken.get() == samples.size * 2 }
    }

    /**
     * Polls for up to 15 s real time. Each round runs the main-looper tasks due now, then sleeps
     * 20 ms so recording and upload threads can progress.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun nextScreen(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is caught in next rather than
        // asked for twice.
        until { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun listensTenSecondsThenShowsTheBackendsAnswerOrNoAnswer() {
        // 2 kHz, a blackbird's pitch at the backend stand-in
        tapAndListen(ShortArray(48000) { (8000 * Math.sin(Math.PI * it / 12)).toInt().toShort() })
        // Moves the looper clock 10.1 s on, past the ten-second listening limit, which starts the
        // identification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100))
        assertEquals(activity.getString(R.string.identifying), text())
        val answer = nextScreen()
        assertEquals(AnswerActivity::class.java.name, answer.component?.className)
        assertTrue(answer.getStringExtra("EXTRA")!!.contains("Turdus merula"))
        assertEquals(activity.getString(R.string.tap_to_listen), text())

        while (UsageCounter.instance.isUsagePaused()) Thread.sleep(50) // the one-second pause after a use
        // Zero samples are silence, which leads to NoAnswerActivity instead.
        tapAndListen(ShortArray(4800))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100))
        assertEquals(NoAnswerActivity::class.java.name, nextScreen().component?.className)
        assertEquals(activity.getString(R.string.tap_to_listen), text())
    }

    @Test
    fun aRotationWhileListeningLeavesTheTimedStopToTheNewScreen() {
        tapAndListen(ShortArray(4800))
        // After recreate, activity reads the new screen. That screen still shows listening, and
        // its timed stop is the one that fires.
        screen.recreate()
        assertEquals(activity.getString(R.string.listening), text())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100))
        assertEquals(NoAnswerActivity::class.java.name, nextScreen().component?.className)
        assertEquals(activity.getString(R.string.tap_to_listen), text())
    }

    @Test
    fun aPausedNonPremiumUserIsAskedToSubscribeAndListensOnceSubscribed() {
        // Thirty uses, and a pause that ends an hour from now.
        usage("30,${System.currentTimeMillis() + 3_600_000}")
        val billing = ViewModelProvider(activity)[BillingViewModel::class.java].billingState
        // Premium is forced off only after the repository's first stored value, so that value
        // cannot overwrite it.
        until { billing.value != null } // the repository has stored what the store says
        LocalBillingDb.getInstance(app).billingStateDao().insert(BillingState(false)) // this user has no premium
        until { billing.value?.isPremium() == false }
        // With a pause and no premium, the tap shows a dialog naming the pause end instead of
        // listening.
        activity.findViewById<View>(R.id.imageButtonMain).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text
            .contains(UsageCounter.instance.formatPauseTill()))
        assertEquals(activity.getString(R.string.tap_to_listen), text())
        assertTrue(!shown(R.id.imageButtonCancel))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Premium is stored while the screen is stopped. It is then observed on return, and
        // listening is allowed despite the pause.
        screen.pause().stop() // behind the subscription screen, where the user subscribes
        LocalBillingDb.getInstance(app).billingStateDao().insert(BillingState(true))
        screen.restart().start().resume()
        until { billing.value?.isPremium() == true }
        tapAndListen(ShortArray(4800))
        // Cancels so no recording or timed upload is left running at teardown.
        activity.findViewById<View>(R.id.imageButtonCancel).performClick()
    }

    @Test
    fun cancelStopsTheRecordingAndReturnsToReady() {
        tapAndListen(ShortArray(4800) { 1000 })
        activity.findViewById<View>(R.id.imageButtonCancel).performClick()
        assertEquals(activity.getString(R.string.tap_to_listen), text())
        assertTrue(!shown(R.id.imageButtonCancel) && !shown(R.id.soundRound))
        // Even past the 10 s limit nothing is started, because cancel removed the timed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100)) // the timed send is gone
        // The real-time sleep and second idle give any upload that had begun time to post a result
        // before checking that none came.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.tap_to_listen), text())
    }
}
