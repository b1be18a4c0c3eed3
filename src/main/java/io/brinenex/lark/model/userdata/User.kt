/*
 * Serializes one userId field, which is always the empty string.
 */
package io.brinenex.lark.model.userdata

import com.fasterxml.jackson.annotation.JsonProperty

class User {

    @field: JsonProperty("userId")
    val userId = ""

}
