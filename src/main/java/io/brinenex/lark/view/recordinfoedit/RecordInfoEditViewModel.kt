package io.brinenex.lark.view.recordinfoedit

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.fielddata.CustomLocation
import io.brinenex.lark.model.fielddata.CustomTime
import io.brinenex.lark.model.fielddata.FieldRecord
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Edits a copy of the current record. Text setters change the copy in place (the views already
 * show the text) and ignore text that doesn't parse; date, time, zone and location changes are
 * published. saveRecord stores the copy, cancelEditing drops it.
 */
class RecordInfoEditViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = FieldRecordsDb.getDatabase(application).getFieldRecordDao()
    private val executor = Executors.newSingleThreadExecutor()
    private val currentRecord = dao.getRecord(CurrentRecord.recordId ?: "")
    private val editingRecord = MutableLiveData<FieldRecord?>()

    fun getCurrentRecord(): LiveData<FieldRecord?> = currentRecord

    fun getEditingRecord(): LiveData<FieldRecord?> = editingRecord

    /** The first record loaded becomes the copy; later reloads keep the edits. */
    fun onCurrentRecordChanged(record: FieldRecord) {
        if (editingRecord.value == null) editingRecord.value = copyOf(record)
    }

    fun setRecordName(text: String) { editing()?.setRecordName(text.ifBlank { null }) }

    fun setComment(text: String) { editing()?.setComment(text.ifBlank { null }) }

    fun setLatitude(text: String) { text.toDoubleOrNull()?.let { location()?.setLatitude(it) } }

    fun setLongitude(text: String) { text.toDoubleOrNull()?.let { location()?.setLongitude(it) } }

    fun setAltitude(text: String) { text.toDoubleOrNull()?.let { location()?.setAltitude(it) } }

    fun setAccuracy(text: String) { text.toFloatOrNull()?.let { location()?.setAccuracy(it) } }

    fun setLocationName(text: String) { editing()?.getCustomLocation()?.setName(text) }

    /** month is zero-based, as in Calendar. */
    fun setDate(year: Int, month: Int, dayOfMonth: Int) = changeTime { it.set(year, month, dayOfMonth) }

    fun setTime(hourOfDay: Int, minute: Int) = changeTime {
        it.set(Calendar.HOUR_OF_DAY, hourOfDay)
        it.set(Calendar.MINUTE, minute)
    }

    /** Keeps the shown date and time, now in the given zone; a record without a time is left. */
    fun setTimeZone(timeZoneId: String) {
        val time = editing()?.getCustomTime() ?: return
        if (time.getTimeZone().id == timeZoneId) return
        val old = time.toCalendar()
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        calendar.clear()
        calendar.set(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH),
            old.get(Calendar.HOUR_OF_DAY), old.get(Calendar.MINUTE), old.get(Calendar.SECOND))
        time.fromCalendar(calendar)
        editingRecord.value = editingRecord.value
    }

    /** The device's last known location (no name yet: the record screen resolves it). */
    @SuppressLint("MissingPermission")
    fun requestLocation() {
        val record = editing() ?: return
        val manager = getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location: Location = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        } ?: return
        record.initLocation(location)
        editingRecord.value = record
    }

    fun saveRecord() {
        val record = editing() ?: return
        executor.execute { dao.update(record) }
    }

    fun cancelEditing() {
        editingRecord.value = null
    }

    private fun editing(): FieldRecord? = editingRecord.value

    /** The copy's location, made (without a name) when the record has none. */
    private fun location(): CustomLocation? {
        val record = editing() ?: return null
        return record.getCustomLocation() ?: CustomLocation("", 0.0, 0.0, CustomLocation.defaultAccuracy, 0.0)
            .also { record.setCustomLocation(it) }
    }

    private fun changeTime(change: (Calendar) -> Unit) {
        val record = editing() ?: return
        val time = record.getCustomTime() ?: CustomTime().also { record.setCustomTime(it) }
        val calendar = time.toCalendar()
        change(calendar)
        time.fromCalendar(calendar)
        editingRecord.value = record
    }

    private fun copyOf(record: FieldRecord) = FieldRecord(record.getRecordId()).apply {
        setRecordName(record.getRecordName())
        setRecordType(record.getRecordType())
        setAnswer(record.getAnswer())
        setComment(record.getComment())
        setFileName(record.getFileName())
        setFileFormat(record.getFileFormat())
        setCustomTime(record.getCustomTime()?.let { CustomTime(it.getDateTime(), it.getTimeZone()) })
        setCustomLocation(record.getCustomLocation()?.let {
            CustomLocation(it.getName(), it.getLatitude(), it.getLongitude(), it.getAccuracy(), it.getAltitude())
        })
    }
}
