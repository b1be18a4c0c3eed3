/*
 * Fixed application id and version values sent as the app's identity in JSON.
 */
package io.brinenex.lark.model.userdata

import com.fasterxml.jackson.annotation.JsonProperty

class MobileApp {

    @field: JsonProperty("applicationId")
    val applicationId = "io.brinenex.lark"

    @field: JsonProperty("versionCode")
    val versionCode = 300

    @field: JsonProperty("versionName")
    val versionName = "1.1.35a"

}
