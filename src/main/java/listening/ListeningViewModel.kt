/*
 * Listening moves through READY, RECORDING, SAVING and back to READY, and each public method
 * checks the state first, so repeated taps or a late timeout do nothing. Location updates start at
 * construction when either location permission is held, or otherwise after onLocationGranted;
 * every fix replaces currentLocation and is checked against the geofence. All LiveData writes
 * happen on the main looper. Stopping the recorder and inserting the record run on a worker
 * thread, which posts its results back through the handler.
 */
package listening

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.recording.AudioRecorder
import io.brinenex.lark.activities.main.geofence.GeofenceFilter
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.fielddata.FieldRecord

/**
 * The listening screen's state and flags. Listening records the microphone into a new record's WAV file
 * until stopListening or RECORDING_MILLIS, then stores the record, makes it the current new record and
 * raises recordInfoEvent. The flags (permission requests, alerts, the event) are reset by the screen.
 */
class ListeningViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * startListening acts only in READY and stopListening only in RECORDING, so SAVING blocks both
     * until the worker thread posts READY.
     */
    val listeningState = MutableLiveData(ListeningState.READY)
    val microphonePermission = MutableLiveData(false)
    val locationPermission = MutableLiveData(false)
    val microphoneAlert = MutableLiveData(false)
    val locationAlert = MutableLiveData(false)
    val recordInfoEvent = MutableLiveData(false)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted in startListening and removed in stopListening and onCleared, so a manual stop
     * cancels the 10 s limit.
     */
    private val timeout = Runnable { stopListening() }
    private val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The latest fix, whether last known or from the listener, is attached only when listening
     * stops, so a fix that arrives during the recording still counts.
     */
    private var currentLocation: Location? = null
    private var recorder: AudioRecorder? = null
    private var fieldRecord: FieldRecord? = null

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    init {
        if (isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) || isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startLocationUpdates()
        } else {
            // Asks the screen to request location access; after the grant the screen calls
            // onLocationGranted.
            locationPermission.value = true
        }
    }

    fun onLocationGranted() = startLocationUpdates()

    /**
     * startListening checks RECORD_AUDIO again, so a call without the grant raises microphoneAlert
     * instead of recording.
     */
    fun onMicrophoneGranted() = startListening()

    fun startListening() {
        if (listeningState.value != ListeningState.READY) return
        if (!isGranted(Manifest.permission.RECORD_AUDIO)) {
            microphoneAlert.value = true
            return
        }
        val app = getApplication<Application>()
        val record = FieldRecord()
        record.initRecordFileName("wav")
        record.initFile(app.filesDir)
        record.initCurrentDateTime()
        // recorder and fieldRecord are set only after startRecording returns, so if it throws the
        // state stays READY and nothing needs stopping.
        val audioRecorder = AudioRecorder(record.getFile()!!.absolutePath, app.cacheDir.absolutePath)
        audioRecorder.startRecording()
        recorder = audioRecorder
        fieldRecord = record
        listeningState.value = ListeningState.RECORDING
        // After RECORDING_MILLIS (10 000 ms) the timeout runs stopListening on the main looper,
        // exactly as a manual stop would.
        handler.postDelayed(timeout, RECORDING_MILLIS)
    }

    fun stopListening() {
        if (listeningState.value != ListeningState.RECORDING) return
        handler.removeCallbacks(timeout)
        val record = fieldRecord ?: return
        val audioRecorder = recorder
        // The fields are cleared before the worker starts, so onCleared finds no recorder and does
        // not delete a recording that is being saved.
        recorder = null
        fieldRecord = null
        currentLocation?.let { record.initLocation(it) }
        listeningState.value = ListeningState.SAVING
        val app = getApplication<Application>()
        // Stopping the recorder and inserting through Room block, so they run off the main thread.
        // The outcome is posted through the handler because LiveData.value may only be set on the
        // main thread.
        Thread {
            try {
                audioRecorder?.stopRecording()
                FieldRecordsDb.getDatabase(app).getFieldRecordDao().insert(record)
                handler.post {
                    // true marks the record as newly recorded, while the archive selects stored
                    // records with false.
                    CurrentRecord.select(record.getRecordId(), true)
                    recordInfoEvent.value = true
                    listeningState.value = ListeningState.READY
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to store the record", e)
                // On failure the audio file is removed and the state returns to READY without
                // raising recordInfoEvent.
                record.clearFile()
                handler.post { listeningState.value = ListeningState.READY }
            }
        }.start()
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(getApplication(), permission) == PackageManager.PERMISSION_GRANTED

    private fun startLocationUpdates() {
        // The network and GPS providers are tried in turn and disabled ones are skipped. The last
        // known fix is fed first so a location exists before the first update. After that, updates
        // arrive every 3 000 ms with no minimum distance.
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue
                locationManager.getLastKnownLocation(provider)?.let { onLocation(it) }
                locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MILLIS, 0f, locationListener, Looper.getMainLooper())
            } catch (e: SecurityException) {
                // Coarse access only: the GPS provider stays closed
                Log.i(TAG, "No access to $provider: $e")
            }
        }
    }

    private fun onLocation(location: Location) {
        currentLocation = location
        // The alert flag is only ever set to true here; the screen resets it.
        if (GeofenceFilter.instance.shouldAlert(location)) {
            locationAlert.value = true
        }
    }

    override fun onCleared() {
        handler.removeCallbacks(timeout)
        locationManager.removeUpdates(locationListener)
        // Leaving the screen while listening drops the unfinished recording
        val audioRecorder = recorder ?: return
        // record is non-null whenever recorder is, because both are set together in
        // startListening.
        val record = fieldRecord
        Thread {
            audioRecorder.stopRecording()
            record?.clearFile()
        }.start()
    }

    companion object {
        private const val TAG = "ListeningViewModel"
        const val RECORDING_MILLIS = 10_000L
        private const val LOCATION_INTERVAL_MILLIS = 3_000L
    }
}
