/*
 * Drives the records screens (the archive list, the record detail and the editor) against the real
 * FieldRecordsDb. Records are written through the DAO on a separate thread, with a small WAV stub
 * file each. The tests click views, pick popup items and press dialog buttons. waitFor then pumps
 * the main looper until the database and file effects appear. CurrentRecord.select names the
 * record that RecordInfoActivity and EditRecordInfoActivity load, so it is called before those
 * screens are built. After each test the database is closed and the static singletons are dropped,
 * so the next test's new application opens its own database.
 */
package io.brinenex.lark

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.fielddata.CustomLocation
import io.brinenex.lark.model.fielddata.CustomTime
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.model.species.Species
import io.brinenex.lark.view.recordinfo.RecordInfoActivity
import io.brinenex.lark.view.recordinfoedit.EditRecordInfoActivity
import io.brinenex.lark.view.recordinfoedit.RecordInfoEditViewModel
import io.brinenex.lark.view.recordsarchive.RecordsArchiveActivity
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken from the same database instance that closeDb closes after the test.
     */
    private val dao = FieldRecordsDb.getDatabase(app).getFieldRecordDao()

    @After
    fun closeDb() {
        // The database is closed while FieldRecordsDb's static instance still points at it.
        // dropAppSingletons then clears that field.
        FieldRecordsDb.getDatabase(app).close()
        dropAppSingletons()
    }

    /**
     * Runs block on a new thread and joins it. The result travels back through the captured
     * variable; the join makes the write visible here. The unchecked cast lets a nullable T
     * through, such as findRecord giving null for a deleted record.
     */
    private fun <T> background(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun find(id: String) = background { dao.findRecord(id) }

    /**
     * Polls for up to 10 s real time. Each round runs main-looper tasks due in the next 20 ms of
     * simulated time, then sleeps 10 ms so background threads can progress; the assertion fails
     * the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * The file gets the bytes "RIFF" only so that it exists; the delete tests wait for it to
     * disappear. configure runs before the insert, so whatever it sets is stored, and the
     * in-memory record is returned for its id and file.
     */
    private fun store(name: String?, configure: FieldRecord.() -> Unit = {}) = FieldRecord().apply {
        setRecordName(name)
        initRecordFileName("wav")
        initFile(app.filesDir)
        getFile()!!.writeText("RIFF")
        configure()
        background { dao.insert(this) }
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Calls the click listener of the last popup's delete item directly, as a tap on that item
     * would.
     */
    private fun popupDelete() {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.delete))
    }

    @Test
    fun archiveListsDeletesAndOpensRecords() {
        val robin = store("Robin")
        val other = store(null)
        val activity = Robolectric.buildActivity(RecordsArchiveActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recordsInventory)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun name(row: View) = row.findViewById<TextView>(R.id.recordItemName).text.toString()
        // The null-named record is listed as "Unnamed record". The row order is not relied on, so
        // the names are compared as a set.
        waitFor { list.childCount == 2 }
        assertEquals(setOf("Robin", "Unnamed record"), rows().map(::name).toSet())

        // Deletion goes through the row's menu button, then the delete item, then the positive
        // button of the confirm dialog. Only then do the row, the file and the database entry go.
        rows().first { name(it) == "Robin" }.findViewById<View>(R.id.recordItemMenuButton).performClick()
        popupDelete()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.childCount == 1 && !robin.getFile()!!.exists() }
        assertNull(find(robin.getRecordId()))

        // The only row left is the unnamed record; tapping it starts RecordInfoActivity and makes
        // it the current record.
        rows()[0].performClick()
        assertEquals(RecordInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(other.getRecordId(), CurrentRecord.recordId)
    }

    @Test
    fun recordScreenSharesDeletesAndAsksToSaveNewRecord() {
        // The location has an empty name, and the screen fills in the resolved one. Date(0) in UTC
        // is 1 Jan 1970 00:00, as the shared text below expects.
        val robin = store("Robin") {
            setCustomLocation(CustomLocation("", 10.0, 20.0, 5f, 0.0))
            setCustomTime(CustomTime(Date(0), TimeZone.getTimeZone("UTC")))
            setComment("seen twice")
        }
        CurrentRecord.select(robin.getRecordId(), false)
        val activity = Robolectric.buildActivity(RecordInfoActivity::class.java).setup().get()
        // the place name is resolved; Robolectric's Geocoder knows no place, so it is "Earth"
        waitFor { activity.findViewById<TextView>(R.id.rdLocation).text == "Earth" }
        assertEquals("Earth", find(robin.getRecordId())!!.getCustomLocation()!!.getName())

        click(activity, R.id.btnShare)
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT. The
        // stream is a content URI naming the record's file. The text holds the name, place, time
        // and comment, each followed by a blank line.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://io.brinenex.lark.provider/records/${robin.getFileName()}"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("Robin\n\nEarth\n\n1 Jan 1970 00:00 UTC\n\nseen twice\n\n", send.getStringExtra(Intent.EXTRA_TEXT))

        click(activity, R.id.btnMore)
        popupDelete()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The database entry and the file are removed separately, so each gets its own wait before
        // the screen is expected to finish.
        waitFor { find(robin.getRecordId()) == null }
        waitFor { !robin.getFile()!!.exists() }
        assertTrue(activity.isFinishing)

        val fresh = store(null) { setAnswer(emptyList()) }
        // Selected with true, back does not close the screen but raises a dialog. Its negative
        // button drops the new record's file and entry, then finishes.
        CurrentRecord.select(fresh.getRecordId(), true)
        val second = Robolectric.buildActivity(RecordInfoActivity::class.java).setup().get()
        waitFor { second.findViewById<TextView>(R.id.rdName).text == "Unnamed record" }
        click(second, R.id.btnBack)
        assertFalse(second.isFinishing)
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !fresh.getFile()!!.exists() }
        assertNull(find(fresh.getRecordId()))
        assertTrue(second.isFinishing)
    }

    @Test
    fun editorSavesTypedValuesAndCancelKeepsRecord() {
        val record = store("Robin") { setCustomTime(CustomTime(Date(0), TimeZone.getTimeZone("UTC"))) }
        CurrentRecord.select(record.getRecordId(), false)
        val id = record.getRecordId()
        var activity: Activity = Robolectric.buildActivity(EditRecordInfoActivity::class.java).setup().get()
        fun type(viewId: Int, text: String) = activity.findViewById<EditText>(viewId).setText(text)
        // The id field is filled once the record has loaded, so typing before that could be
        // overwritten.
        waitFor { activity.findViewById<TextView>(R.id.fieldRecordIdTextView).text == id }
        type(R.id.recordNameEditText, "Blackbird")
        type(R.id.latitudeEditText, "12.5")
        type(R.id.longitudeEditText, "-3.25")
        click(activity, R.id.dateButton)
        // DatePickerDialog months count from zero, so month 4 is May.
        shadowOf(ShadowDialog.getLatestDialog() as DatePickerDialog).onDateSetListenerCallback.onDateSet(null, 2024, 4, 17)
        click(activity, R.id.timeButton)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 45) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The position in TimeZone.getAvailableIDs() is used as the spinner position for
        // Asia/Tokyo.
        activity.findViewById<Spinner>(R.id.timeZoneSpinner).setSelection(TimeZone.getAvailableIDs().indexOf("Asia/Tokyo"))
        val fragment = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.editRecordInfoFragment)!!
        // The view model is scoped to the editor fragment, so this is the instance the screen
        // edits. Saving waits until the spinner's zone has reached the editing record.
        val model = ViewModelProvider(fragment)[RecordInfoEditViewModel::class.java]
        waitFor { model.getEditingRecord().value!!.getCustomTime()!!.getTimeZone().id == "Asia/Tokyo" }
        click(activity, R.id.saveButton)
        waitFor { find(id)?.getRecordName() == "Blackbird" }
        val saved = find(id)!!
        assertEquals(12.5, saved.getCustomLocation()!!.getLatitude(), 0.0)
        assertEquals(-3.25, saved.getCustomLocation()!!.getLongitude(), 0.0)
        val time = saved.getCustomTime()!!
        assertEquals("Asia/Tokyo", time.getTimeZone().id)
        // The 06:45 set in the picker stays 06:45 in the chosen zone, shown as JST.
        assertEquals("17 May 2024 06:45 JST", time.toStringForUIDateTime())
        assertTrue(activity.isFinishing)

        activity = Robolectric.buildActivity(EditRecordInfoActivity::class.java).setup().get()
        waitFor { activity.findViewById<EditText>(R.id.recordNameEditText).text.toString() == "Blackbird" }
        type(R.id.recordNameEditText, "Wren")
        click(activity, R.id.cancelButton)
        // Cancel should change nothing, so there is no condition to poll; a fixed 300 ms gives any
        // write time to land before the check.
        Thread.sleep(300)
        assertEquals("Blackbird", find(id)!!.getRecordName())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordsReadBackFromDatabase() {
        val full = store("Robin") {
            setCustomLocation(CustomLocation("Kew", 51.5, -0.3, 8f, 12.0))
            setCustomTime(CustomTime(Date(1700000000000), TimeZone.getTimeZone("Europe/Paris")))
            setAnswer(listOf(AnswerElement(Species("Erithacus rubecula", "Robin"), 0.9)))
            setComment("dawn")
        }
        val read = find(full.getRecordId())!!
        val place = read.getCustomLocation()!!
        // Every stored field is read back from a fresh query, not from the inserted object.
        assertEquals(listOf("Robin", "dawn", full.getFileName(), "Kew", 51.5, -0.3, 8f, 12.0),
            listOf(read.getRecordName(), read.getComment(), read.getFileName(), place.getName(),
                place.getLatitude(), place.getLongitude(), place.getAccuracy(), place.getAltitude()))
        assertEquals(Date(1700000000000), read.getCustomTime()!!.getDateTime())
        assertEquals("Europe/Paris", read.getCustomTime()!!.getTimeZone().id)
        assertEquals("Erithacus rubecula", read.getAnswer()!!.single().species.speciesNameLatin)
        assertEquals(0.9, read.getAnswer()!!.single().probability, 0.0)

        // A record stored with no name and nothing configured reads back with each optional field
        // null.
        val bare = find(store(null).getRecordId())!!
        assertEquals(listOf(null, null, null, null, null),
            listOf(bare.getRecordName(), bare.getComment(), bare.getCustomLocation(), bare.getCustomTime(), bare.getAnswer()))
    }

    @Test
    fun editorIgnoresTextThatDoesNotParseAndTakesDeviceLocation() {
        // The view model is used without a screen, fed a record directly.
        val model = RecordInfoEditViewModel(app)
        model.onCurrentRecordChanged(FieldRecord().apply { setCustomLocation(CustomLocation("Kew", 51.5, -0.3, 8f, 12.0)) })
        // Empty, a lone minus sign, a word and a comma decimal all fail to parse. Each leaves the
        // Kew values in place.
        listOf("", "-", "north", "1,5").forEach {
            model.setLatitude(it); model.setLongitude(it); model.setAltitude(it); model.setAccuracy(it)
        }
        model.setTimeZone("Asia/Tokyo") // no time: left without one
        val edited = model.getEditingRecord().value!!
        val place = edited.getCustomLocation()!!
        assertEquals(listOf(51.5, -0.3, 12.0, 8f), listOf(place.getLatitude(), place.getLongitude(), place.getAltitude(), place.getAccuracy()))
        assertNull(edited.getCustomTime())

        // Robolectric's LocationManager reports the enabled GPS provider's last known location.
        // The assert follows requestLocation at once, with no waiting.
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.0; longitude = 7.0 })
        model.requestLocation()
        assertEquals(45.0, model.getEditingRecord().value!!.getCustomLocation()!!.getLatitude(), 0.0)
    }
}
