package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Activity-scoped: the listening screen reports recording, the main screen locks its drawer meanwhile. */
class DrawerViewModel : ViewModel() {
    private val locked = MutableLiveData(false)

    val drawerLocked: LiveData<Boolean> get() = locked

    fun setRecording(recording: Boolean) {
        if (locked.value != recording) locked.value = recording
    }
}
