/*
 * Describes the Android device as JSON: a persistent ID, a display model name, an OS version
 * string and the default locale's language. Property initializers run in declaration order, so
 * deviceIDFile must stay above deviceID, because initDeviceID reads it during construction. The ID
 * is kept in a text file in the app cache dir. When the file is missing, unreadable or fails the
 * UUID pattern, a random UUID replaces it and a write is attempted. A failed write is only logged,
 * so that ID then lasts only for this instance.
 */
package io.brinenex.lark.model.userdata

import android.content.Context
import android.os.Build
import android.util.Log

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File
import java.util.Locale
import java.util.UUID

class Device(context: Context) {

    @field: JsonIgnore
    /**
     * Ignored for JSON, so the file path never appears in the serialized output.
     */
    val deviceIDFile = File(context.cacheDir, "deviceID.txt")

    @field: JsonProperty("deviceID")
    val deviceID = this.initDeviceID()

    @field: JsonProperty("model")
    val model = getDeviceName()

    @field: JsonProperty("operatingSystem")
    val operatingSystem = "Android " + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")"

    @field: JsonProperty("currentLanguage")
    /**
     * Language code only, such as "en", with no country part.
     */
    val currentLanguage = Locale.getDefault().language

    companion object {
        private const val LOG_TAG = "Device"
    }

    /**
     * Null or empty input gives "". Otherwise only the first character is uppercased and the rest
     * is left as is.
     */
    private fun capitalize(inputString: String?): String {
        if (inputString.isNullOrEmpty()) {
            return ""
        }
        val first = inputString[0]
        return if (Character.isUpperCase(first)) {
            inputString
        } else {
            Character.toUpperCase(first) + inputString.substring(1)
        }
    }

    private fun checkIfValidUUID(inputString: String): Boolean {
        // Hex digits must be lowercase and hyphens are optional. Strings from
        // UUID.randomUUID().toString() always match. Uppercase text or a trailing newline in the
        // file fails, which forces a new ID.
        val regex = "^[0-9a-f]{8}-?[0-9a-f]{4}-?[0-5][0-9a-f]{3}-?[089ab][0-9a-f]{3}-?[0-9a-f]{12}\$".toRegex()
        return regex.matches(inputString)
    }

    private fun generateNewUUID(): String {
        val deviceID = UUID.randomUUID().toString()
        try {
            this.deviceIDFile.writeText(deviceID)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "unable to write file $deviceIDFile, exception = $e")
        }
        return deviceID
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val device = Build.MODEL
        // The check is case-sensitive. For example, manufacturer "motorola" with model "motorola
        // one" gives "Motorola one", while "samsung" with "SM-G991B" gives "Samsung SM-G991B".
        return if (device.startsWith(manufacturer)) {
            capitalize(device)
        } else {
            capitalize(manufacturer) + " " + device
        }
    }

    private fun initDeviceID(): String {
        // Only existence is checked here. Content is validated in loadDeviceID.
        return if (this.deviceIDFile.exists()) loadDeviceID() else generateNewUUID()
    }

    // Reuses the stored ID if it is a valid UUID, otherwise a new one is generated and stored
    private fun loadDeviceID(): String {
        var deviceID = ""
        try {
            deviceID = this.deviceIDFile.readText()
            if (checkIfValidUUID(deviceID)) {
                Log.i(LOG_TAG, "loaded deviceID is UUID")
            } else {
                Log.i(LOG_TAG, "loaded deviceID is not UUID -> generate new ID")
                deviceID = generateNewUUID()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "unable to read file $deviceIDFile, exception = $e")
            deviceID = generateNewUUID()
        }

        return deviceID
    }

}
