/*
 * This Room DAO for the field_records table mixes two kinds of methods. Methods that return
 * LiveData are run by Room on its own threads and emit again whenever the table changes. The plain
 * methods block, so callers run them on executors or worker threads.
 */
package recordsdao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.brinenex.lark.model.fielddata.FieldRecord

@Dao
interface FieldRecordDao {
    /** Newest first. */
    @Query("SELECT * FROM field_records ORDER BY time_dateTime DESC")
    fun getAllRecords(): LiveData<List<FieldRecord>>

    /**
     * When no row matches, the LiveData emits null, which is the case for the empty id the view
     * models pass when no record is current.
     */
    @Query("SELECT * FROM field_records WHERE record_id = :recordId")
    fun getRecord(recordId: String): LiveData<FieldRecord?>

    /** The same row, read on the caller's (background) thread. */
    @Query("SELECT * FROM field_records WHERE record_id = :recordId")
    fun findRecord(recordId: String): FieldRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(fieldRecord: FieldRecord)

    /**
     * The row is matched by the entity's primary key; if no row matches, nothing changes.
     */
    @Update
    fun update(fieldRecord: FieldRecord)

    /**
     * This method also matches by primary key and removes only the row. The view models delete the
     * audio file themselves.
     */
    @Delete
    fun delete(fieldRecord: FieldRecord)
}
