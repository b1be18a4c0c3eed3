package answers

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.billing.repository.BillingRepository
import app.upload.BackendUploader
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import io.brinenex.lark.activities.main.UsageCounter
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.additional_data.Device
import io.brinenex.lark.model.additional_data.MobileApp
import io.brinenex.lark.model.additional_data.User
import io.brinenex.lark.model.answer.ResponseFromBackend
import io.brinenex.lark.model.field_data.Coordinates
import io.brinenex.lark.model.field_data.CustomTime
import io.brinenex.lark.model.field_data.FieldRecording
import io.brinenex.lark.model.fielddata.FieldRecord
import java.util.concurrent.Executors

/**
 * Identifies the current record (CurrentRecord) once it and the premium status are known: a record
 * with an answer only shows it; otherwise a non-premium user whose UsageCounter pause runs gets
 * LIMIT_REACHED, else the use is counted and the record uploaded (IDENTIFYING). The reply's answers
 * are stored on the record (ANSWER_READY, or NO_ANSWER for none, stored as an empty list); an Error
 * reply gives OFFLINE and leaves the record without answer, to be identified on a later open.
 */
class AnswerViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = FieldRecordsDb.getDatabase(application).getFieldRecordDao()
    private val executor = Executors.newSingleThreadExecutor()
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /** The current record, read on a background thread; posted again once its answer is stored. */
    val fieldRecord = MutableLiveData<FieldRecord?>()

    /** The billing state; none stored counts as non-premium. */
    val premiumStatus: LiveData<BillingState?> =
        BillingRepository.obtain(application).premiumLiveData.map { state: BillingState? -> state ?: BillingState(false) }

    val isLoading = MutableLiveData<Boolean>()
    val answerResult = MutableLiveData<ResponseFromBackend>()
    val limitReached = MutableLiveData<Boolean>()
    val answerState = MutableLiveData<AnswerState>()

    private var record: FieldRecord? = null
    @Volatile
    private var billingState: BillingState? = null
    private var identificationStarted = false

    init {
        CurrentRecord.recordId?.let { recordId ->
            executor.execute { fieldRecord.postValue(dao.findRecord(recordId)?.apply { initFile(application.filesDir) }) }
        }
    }

    fun onFieldRecordChanged(fieldRecord: FieldRecord) {
        record = fieldRecord
        val answer = fieldRecord.getAnswer()
        if (answer == null) identifyIfReady()
        else answerState.value = if (answer.isEmpty()) AnswerState.NO_ANSWER else AnswerState.ANSWER_READY
    }

    fun onPremiumStatusChanged(premiumStatus: BillingState) {
        billingState = premiumStatus
        // a user who has just subscribed is no longer held by the limit
        if (premiumStatus.isPremium() && answerState.value == AnswerState.LIMIT_REACHED) identificationStarted = false
        identifyIfReady()
    }

    fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) answerState.value = AnswerState.IDENTIFYING
    }

    /** Answers arrive with the stored record (fieldRecord); an Error reply leaves it for later. */
    fun onAnswerResultChanged(response: ResponseFromBackend) {
        if (response.result == "Error") answerState.value = AnswerState.OFFLINE
    }

    private fun identifyIfReady() {
        val fieldRecord = record ?: return
        if (billingState == null || identificationStarted || fieldRecord.getAnswer() != null) return
        identificationStarted = true
        executor.execute { identify(fieldRecord) }
    }

    private fun identify(fieldRecord: FieldRecord) {
        val context = getApplication<Application>()
        val state = billingState!!
        UsageCounter.instance.init(context)
        if (!state.isPremium() && UsageCounter.instance.isUsagePaused()) {
            limitReached.postValue(true)
            answerState.postValue(AnswerState.LIMIT_REACHED)
            return
        }
        limitReached.postValue(false)
        UsageCounter.instance.count(state)
        UsageCounter.instance.flush()
        isLoading.postValue(true)
        val device = Device(context)
        val response = try {
            val reply = BackendUploader().uploadRecording(fieldRecording(fieldRecord), User(), device, MobileApp())
            mapper.readValue(reply, ResponseFromBackend::class.java)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Unable to identify the record: $e")
            ResponseFromBackend().apply { setError("Unable to identify the record") }
        }
        if (response.result != "Error") {
            val answer = response.answer ?: ArrayList()
            answer.forEach { if (it.species.wikiUrl == null) it.species.setCurrentLanguage(device.currentLanguage) }
            fieldRecord.setAnswer(answer)
            dao.update(fieldRecord)
            this.fieldRecord.postValue(fieldRecord)
        }
        answerResult.postValue(response)
        isLoading.postValue(false)
    }

    /** The record as the uploader sends it: its audio file, time and, when known, place. */
    private fun fieldRecording(fieldRecord: FieldRecord) = FieldRecording(fieldRecord.getFile()).apply {
        fieldRecord.getCustomTime()?.let { time ->
            customTime = CustomTime().apply {
                timeUTC = time.getDateTime()
                timeZone = time.getTimeZone()
                timeZoneOffset = time.getTimeZone().rawOffset
            }
        }
        fieldRecord.getCustomLocation()?.takeUnless { it.isDefault() }?.let { place ->
            coordinates = Coordinates(Location("").apply {
                latitude = place.getLatitude()
                longitude = place.getLongitude()
                accuracy = place.getAccuracy()
                altitude = place.getAltitude()
            })
        }
    }

    override fun onCleared() {
        executor.shutdown()
    }

    companion object {
        private const val LOG_TAG = "Lark.AnswerViewModel"
    }
}
