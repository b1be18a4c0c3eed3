package viewmodel

import androidx.lifecycle.ViewModel

/** Declared by RecordInfoActivity and never used. */
class AuxiliaryViewModel : ViewModel()
