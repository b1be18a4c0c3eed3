package io.brinenex.lark

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.fielddata.FieldRecord
import io.brinenex.lark.view.recordinfo.RecordInfoActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Not a test: the start command (tools/start) runs this to show one activity of the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartScreen {
    @Test
    fun start() {
        val name = System.getProperty("start.activity") ?: "io.brinenex.lark.view.MainActivity"
        // the identification backend stand-in (stubs/backend), on this machine
        val backend = BackendStandIn.start(0)
        System.setProperty("lark.uploadUrl", backend.url())
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(name) as Class<Activity>
        // -Dstart.extra=...: the "EXTRA" string the app's screens take (a wiki URL, a backend reply)
        val intent = Intent(RuntimeEnvironment.getApplication(), activityClass)
        System.getProperty("start.extra")?.let { intent.putExtra("EXTRA", it) }
        System.getProperty("start.records")?.let { storeRecords(it.split(',')) }
        val listen = System.getProperty("start.listen")?.let { hearWav(it) }
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        settle()
        save(activity, name.substringAfterLast('.'))
        listen?.let { listen(activity, it) }
        backend.stop()
    }

    /** -Dstart.records=a.wav,b.wav: stores each WAV as a record, as recording does; the last is the current one. */
    private fun storeRecords(wavs: List<String>) {
        val app = RuntimeEnvironment.getApplication()
        val dao = FieldRecordsDb.getDatabase(app).getFieldRecordDao()
        for (wav in wavs) {
            val record = FieldRecord()
            record.initRecordFileName("wav")
            record.initFile(app.filesDir)
            File(wav).copyTo(record.getFile()!!, overwrite = true)
            // Robolectric's media player plays a file it is told the duration of: WAV data size / byte rate
            val byteRate = ByteBuffer.wrap(record.getFile()!!.readBytes(), 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getFile()!!.absolutePath),
                ShadowMediaPlayer.MediaInfo(((record.getFile()!!.length() - 44) * 1000 / byteRate).toInt(), 0))
            record.initCurrentDateTime()
            record.initLocation(Location("start").apply { latitude = 51.48; longitude = -0.01 })
            thread { dao.insert(record) }.join()
            CurrentRecord.select(record.getRecordId(), false)
        }
    }

    /** -Dstart.listen=a.wav: grants microphone and location (Greenwich), feeds the WAV's samples to the microphone. */
    private fun hearWav(wav: String): () -> Boolean {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val place = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.48; longitude = -0.01 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, place)
        val samples = File(wav).readBytes().let { it.copyOfRange(44, it.size) }
        val fed = feedMicrophone(samples)
        return { fed.get() == samples.size }
    }

    /** Taps listen on the launcher, stops when the samples are heard, shows the record screen that opens. */
    private fun listen(main: Activity, heard: () -> Boolean) {
        main.findViewById<View>(R.id.listenButton).performClick()
        val end = System.currentTimeMillis() + 30_000
        while (!heard() && System.currentTimeMillis() < end) Thread.sleep(20)
        main.findViewById<View>(R.id.stopButton).performClick()
        var opened: Intent? = null
        while (opened == null && System.currentTimeMillis() < end) opened = settle(100).let { shadowOf(main).nextStartedActivity }
        val info = Robolectric.buildActivity(RecordInfoActivity::class.java, opened!!).setup().get()
        settle(8000)
        save(info, "RecordInfoActivity")
    }

    /** Lets the main looper and the app's background work run for a while. */
    private fun settle(millis: Long = 3000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun save(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File("target/start").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = StringBuilder()
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.append(view.text).append('\n')
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        File(dir, "$name.txt").writeText(texts.toString())
    }
}
