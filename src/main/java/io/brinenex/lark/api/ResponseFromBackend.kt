/*
 * Jackson model of a backend reply with result, message and answer keys; only the answer list is
 * exposed, and it stays null when that key is absent.
 */
package io.brinenex.lark.api

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonProperty
import io.brinenex.lark.model.answer.AnswerElement

class ResponseFromBackend {
    @JsonProperty("result")
    @Keep
    private var result: String? = null

    @JsonProperty("message")
    @Keep
    private var message: String? = null

    @JsonProperty("answer")
    @Keep
    private var answer: ArrayList<AnswerElement>? = null

    fun getAnswer(): ArrayList<AnswerElement>? {
        return answer
    }
}
