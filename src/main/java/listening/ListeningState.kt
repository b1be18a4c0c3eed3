package listening

enum class ListeningState {
    READY,
    RECORDING,
    /** Recording stopped, the record is being stored. */
    SAVING
}
