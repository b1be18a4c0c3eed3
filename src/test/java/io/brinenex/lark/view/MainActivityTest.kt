/*
 * Robolectric tests that drive MainActivity through its views. They cover a recording fed through
 * the shadow microphone, the drawer menu and back handling, the location alert, the permission
 * alert shown without the microphone, and the ten-second listening timer. launch grants the
 * permissions and starts feeding sound before the activity is built, because the activity asks for
 * permissions and starts listening in its own lifecycle. reset runs both before and after each
 * test so audio sources and app singletons never carry over. Background work is awaited by pumping
 * the main looper in awaitStarted.
 */
package io.brinenex.lark.view

import java.util.concurrent.atomic.AtomicInteger
import io.brinenex.lark.feedMicrophone
import io.brinenex.lark.dropAppSingletons
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.firebase.analytics.ktx.analytics
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import io.brinenex.lark.R
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.view.recordinfo.RecordInfoActivity
import io.brinenex.lark.view.recordsarchive.RecordsArchiveActivity
import io.brinenex.lark.view.subscription.SubscriptionActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locations get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    /**
     * 20,000 bytes of a repeating 0 to 49 ramp; this size sets the file length expected in the
     * record test.
     */
    private val sound = ByteArray(20_000) { (it % 50).toByte() }
    /**
     * launch replaces this counter with the one feedMicrophone returns. The record test compares
     * it with sound.size to know when every byte has been delivered.
     */
    private var fed = AtomicInteger()

    @Before @After
    fun reset() {
        ShadowAudioRecord.clearSource()
        dropAppSingletons()
    }

    /**
     * The permissions and the microphone source must be in place before setup, which runs the
     * activity's lifecycle.
     */
    private fun launch(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        fed = feedMicrophone(sound)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The fix gets current wall-clock and elapsed-realtime timestamps, so it reads as new rather
     * than as one from time zero.
     */
    private fun place(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun MainActivity.view(id: Int) = findViewById<View>(id)
    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.drawerLayout)
    /**
     * The activity locks the drawer closed while listening, so this lock state tells whether
     * listening is under way.
     */
    private fun MainActivity.locked() = drawer().getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    /** Idles the main looper until the activity has started another one (background work finishing). */
    private fun MainActivity.awaitStarted(): Intent {
        // The loop gives up after 10 s of real time, and check then throws with "nothing started".
        // Sleeping 20 ms between idles lets background threads move on before the looper runs
        // again.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(this).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < end) { "nothing started" }
            Thread.sleep(20)
        }
    }

    @Test
    fun listenStoresTheRecordAndOpensIt() {
        // The last known location is seeded before launch, so the new record carries latitude
        // 52.5.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, place(52.5, 13.4))
        val activity = launch(RECORD_AUDIO, ACCESS_FINE_LOCATION)
        activity.view(R.id.listenButton).performClick()
        assertTrue(activity.locked())
        assertEquals(View.VISIBLE, activity.view(R.id.stopButton).visibility)
        // Waits at most 500 × 20 ms = 10 s for every fed byte to reach the recorder before
        // stopping.
        repeat(500) { if (fed.get() < sound.size) Thread.sleep(20) }
        activity.view(R.id.stopButton).performClick()

        assertEquals(RecordInfoActivity::class.java.name, activity.awaitStarted().component?.className)
        assertFalse(activity.locked())
        assertTrue(CurrentRecord.isNew)
        var record: FieldRecord? = null
        // The lookup runs on its own thread, and join waits for it before the record is read.
        thread { record = FieldRecordsDb.getDatabase(app).getFieldRecordDao().findRecord(CurrentRecord.recordId!!) }.join()
        record!!.initFile(app.filesDir)
        // The file must hold a 44-byte WAV header plus every fed byte: 44 + 20,000 = 20,044.
        assertEquals(44 + sound.size, record!!.getFile()!!.length().toInt())
        assertEquals(52.5, record!!.getCustomLocation()!!.getLatitude(), 1e-9)
        assertTrue(System.currentTimeMillis() - record!!.getCustomTime()!!.getDateTime().time < 60_000)
    }

    @Test
    fun drawerItemsAndBack() {
        val activity = launch(ACCESS_FINE_LOCATION)
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // Runs the menu action and returns the activity intent it started, or null when it started
        // none.
        fun select(id: Int): Intent? {
            menu.performIdentifierAction(id, 0)
            return shadowOf(activity).nextStartedActivity
        }
        // About the app starts no activity; it opens a dialog instead.
        assertNull(select(R.id.aboutTheApp))
        assertTrue(ShadowDialog.getLatestDialog().message().startsWith("Lark 1.1.35a"))
        assertEquals(RecordsArchiveActivity::class.java.name, select(R.id.archive)!!.component?.className)
        assertEquals(SubscriptionActivity::class.java.name, select(R.id.premium)!!.component?.className)
        // Feedback starts a chooser whose wrapped intent is a SEND with a mailto: selector.
        val feedback = select(R.id.feedback)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "mailto:"), listOf(feedback.action, feedback.selector?.data.toString()))
        val share = select(R.id.shareApp)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("share", Firebase.analytics.events.last().first)

        activity.drawer().openDrawer(GravityCompat.START, false)
        // With the drawer open, back is used up by closing the drawer, so the activity stays.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.drawer().closeDrawer(GravityCompat.START, false) // the closing slide needs frames drawn
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** GeofenceFilter alerts once per process: this is the only test that goes outside the region. */
    @Test
    fun locationAlertOnceOutsideTheRegion() {
        launch(ACCESS_FINE_LOCATION)
        // Counts only the dialogs still showing, so a dismissed alert is not counted.
        val shown = { ShadowDialog.getShownDialogs().count { it.isShowing } }
        fun feed(latitude: Double, longitude: Double) {
            locations.simulateLocation(place(latitude, longitude))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // past the update interval
        }
        feed(52.5, 13.4)
        assertEquals(0, shown())
        // The first fix outside the region shows the alert. After it is dismissed, a second
        // outside fix at 356 shows nothing, because the alert comes once per process.
        feed(40.7, -74.0)
        val alert = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.location_alert_message), alert.message())
        alert.dismiss()
        feed(41.0, -73.0)
        assertEquals(0, shown())
    }

    @Test
    fun withoutMicrophoneTheAlertAsksAndNothingStarts() {
        val activity = launch()
        // Even with nothing granted, the activity asks for fine location as soon as it starts.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(ACCESS_FINE_LOCATION))
        activity.view(R.id.listenButton).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // Pressing listen without the microphone shows the alert only: the drawer stays unlocked
        // and the stop button stays hidden.
        assertFalse(activity.locked() || activity.view(R.id.stopButton).isShown)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the alert's positive button, the latest request asks for RECORD_AUDIO alone.
        assertEquals(listOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun theTimerStopsListeningAfterTenSeconds() {
        val activity = launch(RECORD_AUDIO, ACCESS_FINE_LOCATION)
        activity.view(R.id.listenButton).performClick()
        // At 9 s of looper time listening is still on. Another 1.1 s takes it past 10 s, the timer
        // stops it, and the record screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(activity.locked())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(RecordInfoActivity::class.java.name, activity.awaitStarted().component?.className)
    }
}
