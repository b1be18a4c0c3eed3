package io.brinenex.lark.data.recordsarchive

/**
 * The record that the record screen, its fragments and the editor show: the one chosen in the
 * archive, or the one just recorded (newly recorded: not yet saved by the user).
 */
object CurrentRecord {
    @Volatile
    var recordId: String? = null
        private set

    @Volatile
    var isNew: Boolean = false
        private set

    fun select(recordId: String, isNew: Boolean) {
        this.recordId = recordId
        this.isNew = isNew
    }
}
