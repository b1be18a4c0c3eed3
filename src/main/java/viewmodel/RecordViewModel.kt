package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.fielddata.CustomGeocoder
import io.brinenex.lark.model.fielddata.FieldRecord
import java.util.concurrent.Executors

/**
 * The current record (CurrentRecord) as the record screen, its fragments and the editor show it;
 * the one "current record" model of the app.
 */
class RecordViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = FieldRecordsDb.getDatabase(application).getFieldRecordDao()
    private val executor = Executors.newSingleThreadExecutor()

    val record: LiveData<FieldRecord?> = dao.getRecord(CurrentRecord.recordId ?: "").map { fieldRecord ->
        fieldRecord?.apply { initFile(application.filesDir) }
    }

    /** Removes the record and its audio file. */
    fun deleteRecord(fieldRecord: FieldRecord) {
        fieldRecord.initFile(getApplication<Application>().filesDir)
        executor.execute {
            dao.delete(fieldRecord)
            fieldRecord.clearFile()
        }
    }

    /** Names the record's place (CustomGeocoder) and stores the name. */
    fun resolveLocationName(fieldRecord: FieldRecord) {
        val customLocation = fieldRecord.getCustomLocation() ?: return
        executor.execute {
            CustomGeocoder(getApplication()).setLocationName(customLocation)
            if (customLocation.getName().isNotEmpty()) dao.update(fieldRecord)
        }
    }
}
