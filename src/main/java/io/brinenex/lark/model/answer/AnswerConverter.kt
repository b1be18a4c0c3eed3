/*
 * Room type converter that stores a list of AnswerElement as a JSON string through Jackson and
 * reads it back. Null maps to null in both directions, and JSON that fails to parse is logged and
 * read as null instead of throwing.
 */
package io.brinenex.lark.model.answer

import android.util.Log
import androidx.room.TypeConverter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.IOException

class AnswerConverter {
    private val mapper = jacksonObjectMapper()

    @TypeConverter
    fun fromJson(answerInJson: String?): List<AnswerElement>? {
        Log.d(LOG_TAG, "answerInJson: " + answerInJson)
        answerInJson?.let {
            try {
                // The anonymous TypeReference keeps the element type at run time, so Jackson
                // builds AnswerElement objects rather than maps.
                return mapper.readValue<List<AnswerElement>>(answerInJson, object : TypeReference<List<AnswerElement>>() {})
            }
            catch (e: IOException) {
                e.printStackTrace()
                Log.w(LOG_TAG, "I/O Error: " + e)
                return null
            }

        }

        return null
    }

    @TypeConverter
    fun toJson(answer: List<AnswerElement>?): String? {
        val answerInJson = answer?.let { mapper.writeValueAsString(it) }
        Log.d(LOG_TAG, "answerInJson: " + answerInJson)
        return answerInJson
    }

    companion object {
        private const val LOG_TAG = "AnswerConverter"
    }
}
