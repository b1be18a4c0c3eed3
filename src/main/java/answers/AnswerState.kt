package answers

/** What the record screen's answer part shows for the current record. */
enum class AnswerState {
    IDENTIFYING,
    LIMIT_REACHED,
    NO_ANSWER,
    OFFLINE,
    ANSWER_READY
}
