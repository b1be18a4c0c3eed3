/*
 * Room entity for the field_records table that Jackson also serializes: one field record with
 * name, type, answers, comment, time, location and an audio file name. Time and location are
 * embedded as time_ and location_ prefixed columns; fileName and fileFormat are stored but left
 * out of JSON, and file is neither stored nor serialized. initFile can resolve file only after
 * fileName is set by initRecordFileName or setFileName.
 */
package io.brinenex.lark.model.fielddata

import android.location.Location
import android.util.Log
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.brinenex.lark.model.answer.AnswerElement
import java.io.File
import java.util.UUID

@Entity(tableName = "field_records")
class FieldRecord {
    /**
     * Assigned once in a constructor and never changed; it is the primary key in column record_id.
     */
    @PrimaryKey
    @ColumnInfo(name = "record_id")
    private val recordId: String
    private var recordName: String? = null
    private var recordType: String? = null
    private var answer: List<AnswerElement>? = null
    private var comment: String? = null
    @JsonProperty("customTime")
    @Embedded(prefix = "time_")
    private var customTime: CustomTime? = null
    @JsonProperty("customLocation")
    @Embedded(prefix = "location_")
    private var customLocation: CustomLocation? = null
    @JsonIgnore
    private var fileName: String? = null
    @JsonIgnore
    private var fileFormat: String? = null
    /**
     * Not stored or serialized, so after loading it stays null until initFile or setFile sets it.
     */
    @JsonIgnore
    @Ignore
    private var file: File? = null

    /**
     * Room ignores this constructor and builds rows through the recordId one; this one gives new
     * records a random UUID.
     */
    @Ignore
    constructor() {
        recordId = UUID.randomUUID().toString()
    }

    constructor(recordId: String) {
        this.recordId = recordId
    }

    fun clearFile() {
        // Deletes the file on disk only; file and fileName keep their values, and nothing happens
        // if file was never set.
        this.file?.let{ if(it.exists()) it.delete() }
    }

    fun getAnswer(): List<AnswerElement>? {
        return answer
    }

    fun getComment(): String? {
        return comment
    }

    fun getCustomLocation(): CustomLocation? {
        return customLocation
    }

    fun getCustomTime(): CustomTime? {
        return customTime
    }

    fun getFile(): File? {
        return file
    }
    
    fun getFileFormat(): String? {
        return fileFormat
    }

    fun getFileName(): String? {
        return fileName
    }

    /**
     * Returns the same field as getFileName.
     */
    fun getRecordFileName(): String? {
        return fileName
    }

    fun getRecordId(): String {
        return recordId
    }
    
    fun getRecordName(): String? {
        return recordName
    }

    fun getRecordType(): String? {
        return recordType
    }

    fun initCurrentDateTime(){
        customTime = CustomTime()
        Log.i(LOG_TAG, "Current DateTime: " + customTime)
    }

    fun initFile(dataFolder: File) {
        // Example: fileName 42.wav and folder /data/rec give /data/rec/42.wav; with fileName null,
        // file is left as it was.
        this.fileName?.let { this.file = File(dataFolder, it) }
    }

    fun initLocation(location: Location){
        this.customLocation = CustomLocation(location)
    }

    fun initLocation(location: Location, name: String){
        this.customLocation = CustomLocation(location, name)
    }

    fun initRecordFileName(format: String){
        // Only wav is recognized: recordId 42 gives 42.wav. Other formats log a warning and leave
        // fileName as it was; fileFormat is never set here.
        if (format == "wav") { fileName = recordId + ".wav" } else {
            Log.w(LOG_TAG, "Unknown file format: " + format)
        }
    }

    fun setAnswer(answer: List<AnswerElement>?) {
        this.answer = answer
    }

    fun setComment(comment: String?) {
        this.comment = comment
    }

    fun setCustomLocation(customLocation: CustomLocation?) {
        this.customLocation = customLocation
    }

    fun setCustomTime(customTime: CustomTime?) {
        this.customTime = customTime
    }

    fun setFile(file: File?) {
        this.file = file
    }
    
    fun setFileFormat(fileFormat: String?) {
        this.fileFormat = fileFormat
    }

    fun setFileName(fileName: String?) {
        this.fileName = fileName
    }

    fun setRecordName(recordName: String?) {
        this.recordName = recordName
    }

    fun setRecordType(recordType: String?) {
        this.recordType = recordType
    }

    companion object {
        @JsonIgnore
        private const val LOG_TAG = "FieldRecord"
    }
}
