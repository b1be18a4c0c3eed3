/*
 * The record is read on the executor, and the player is prepared on the main looper through the
 * handler. positionUpdate polls the player every 100 ms while isPlaying is true. onCleared
 * releases the player and shuts the executor down, which also stops a pending prepare.
 */
package viewmodel

import android.app.Application
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import java.util.concurrent.Executors

/**
 * Plays the current record's audio file (CurrentRecord): isPlaying, and the duration and playing
 * position in milliseconds. The player is prepared once the record is read, so the duration shows
 * before playing; at the end the position goes back to the start.
 */
class RecordPlayViewModel(application: Application) : AndroidViewModel(application) {
    val isPlaying = MutableLiveData(false)
    val duration = MutableLiveData<Int>()
    val position = MutableLiveData<Int>()

    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private var player: MediaPlayer? = null

    private val positionUpdate = object : Runnable {
        override fun run() {
            player?.let { position.value = it.currentPosition }
            // The runnable reposts itself only while isPlaying is true, so pause or completion
            // ends the loop.
            if (isPlaying.value == true) handler.postDelayed(this, UPDATE_MILLIS)
        }
    }

    init {
        val dao = FieldRecordsDb.getDatabase(application).getFieldRecordDao()
        CurrentRecord.recordId?.let { recordId ->
            executor.execute {
                // When no record is found or it has no file, no player is made, and play and pause
                // return at once.
                val file = dao.findRecord(recordId)?.apply { initFile(application.filesDir) }?.getFile()
                if (file != null) handler.post { prepare(file.absolutePath) }
            }
        }
    }

    private fun prepare(path: String) {
        // If the view model was cleared before this post ran, the shut-down executor prevents
        // creating a player that nothing would release. The null check prevents preparing twice.
        if (player != null || executor.isShutdown) return
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Unable to open $path: $e")
            mediaPlayer.release()
            return
        }
        // On completion the player rewinds, so the next play starts from 0 and the shown position
        // agrees.
        mediaPlayer.setOnCompletionListener {
            isPlaying.value = false
            it.seekTo(0)
            position.value = 0
        }
        player = mediaPlayer
        duration.value = mediaPlayer.duration
        position.value = 0
    }

    fun play() {
        val mediaPlayer = player ?: return
        mediaPlayer.start()
        isPlaying.value = true
        // Removing the callback first keeps repeated play calls from running two polling loops.
        handler.removeCallbacks(positionUpdate)
        handler.post(positionUpdate)
    }

    fun pause() {
        val mediaPlayer = player ?: return
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        isPlaying.value = false
        handler.removeCallbacks(positionUpdate)
        // The final position is read once, since polling has stopped.
        position.value = mediaPlayer.currentPosition
    }

    override fun onCleared() {
        handler.removeCallbacks(positionUpdate)
        player?.release()
        player = null
        executor.shutdown()
    }

    companion object {
        private const val LOG_TAG = "Lark.RecordPlayViewModel"
        private const val UPDATE_MILLIS = 100L
    }
}
