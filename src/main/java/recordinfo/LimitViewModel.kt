package recordinfo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Shared by the record screen's parts: true while the current record could not be identified for the usage limit. */
class LimitViewModel : ViewModel() {
    val limitFlag = MutableLiveData<Boolean>()
}
