package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.brinenex.lark.data.recordsarchive.CurrentRecord

/** Whether the current record was just recorded (and identified), not chosen in the archive. */
class SecondaryViewModel : ViewModel() {
    val newlyIdentifiedRecord: LiveData<Boolean?> = MutableLiveData(CurrentRecord.isNew)
}
