package recordlist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import io.brinenex.lark.data.recordsarchive.CurrentRecord
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb
import io.brinenex.lark.model.fielddata.FieldRecord
import java.util.concurrent.Executors

/** The records archive: every stored record, newest first. */
class FieldRecordsViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = FieldRecordsDb.getDatabase(application).getFieldRecordDao()
    private val executor = Executors.newSingleThreadExecutor()
    private val records = dao.getAllRecords()

    fun getRecords(): LiveData<List<FieldRecord>> = records

    /** Makes the record the current one, as stored (not newly recorded). */
    fun selectRecord(fieldRecord: FieldRecord) {
        CurrentRecord.select(fieldRecord.getRecordId(), false)
    }

    /** Removes the record and its audio file. */
    fun deleteRecord(fieldRecord: FieldRecord) {
        fieldRecord.initFile(getApplication<Application>().filesDir)
        executor.execute {
            dao.delete(fieldRecord)
            fieldRecord.clearFile()
        }
    }
}
