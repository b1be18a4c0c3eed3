/*
 * Device describes the phone for the JSON sent with a request: a persistent random ID, a readable
 * model name, the OS release with SDK level and the default locale's language. Everything is
 * computed once in the constructor and then only read through getters. The ID lives in a text file
 * in the app's cache directory: it is loaded if the file exists and is valid, and otherwise a
 * fresh random UUID is generated and written back. Because the cache directory can be cleared by
 * the system, the ID survives restarts but not a cache wipe.
 */
package io.brinenex.lark.model.additional_data;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;

public final class Device {
    /**
     * The file location is kept for internal use and is left out of the JSON.
     */
    @JsonIgnore
    private final File deviceIDFile;
    @JsonProperty(value = "deviceUUID")
    private final String deviceUUID;
    @JsonProperty(value = "model")
    private final String model;
    @JsonProperty(value = "operatingSystem")
    private final String operatingSystem;
    @JsonProperty(value = "currentLanguage")
    private final String currentLanguage;
    public Device(Context context) {
        // Must be assigned before initDeviceUUID runs, since that method and the ones it calls
        // read this field.
        this.deviceIDFile = new File(context.getCacheDir(), "deviceID.txt");
        this.deviceUUID = this.initDeviceUUID();
        this.model = this.getDeviceName();
        this.operatingSystem = "Android " + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")";
        this.currentLanguage = java.util.Locale.getDefault().getLanguage();
    }

    public final String getCurrentLanguage() {
        return this.currentLanguage;
    }

    public final File getDeviceIDFile() {
        return this.deviceIDFile;
    }

    public final String getDeviceUUID() {
        return this.deviceUUID;
    }

    public final String getModel() {
        return this.model;
    }
    public final String getOperatingSystem() {
        return this.operatingSystem;
    }
    /**
     * Only the first character is changed, so "acme" becomes "Acme" and "ACME" is kept as it is;
     * null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if ((s == null) || (s.length() == 0)) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) return s;
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 grouping, with optional hyphens, a version
     * digit from 0 to 5 and a variant digit of 0, 8, 9, a or b. The whole string must match, so
     * any extra character, such as trailing whitespace in the file, makes it invalid.
     */
    private boolean checkIfValidUUID(String uuid) {
        return uuid.matches("^[0-9a-f]{8}-?[0-9a-f]{4}-?[0-5][0-9a-f]{3}-?[089ab][0-9a-f]{3}-?[0-9a-f]{12}$");
    }

    private String generateNewUUID() {
        String id = java.util.UUID.randomUUID().toString();

        // A failed write is only logged, and the new ID is still returned. The next construction
        // then finds no file and generates a different ID.
        try {
            FilesKt.writeText(this.deviceIDFile, id, Charsets.UTF_8);
        } catch (Exception e) {
            Log.i("Lark", "unable to write file " + this.deviceIDFile + ", exception = " + e);
        }

        return id;
    }
    private String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // The check is case-sensitive and avoids repeating the maker's name: maker "acme" with
        // model "acme X1" gives "Acme X1", and with model "X1" gives "Acme X1" as well.
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }
    private String initDeviceUUID() {
        return deviceIDFile.exists() ? this.loadDeviceID() : this.generateNewUUID();
    }

    private String loadDeviceID() {
        String deviceID;

        try {
            deviceID = FilesKt.readText(this.deviceIDFile, Charsets.UTF_8);

            // An invalid or corrupted file is replaced by overwriting it with a newly generated
            // ID.
            if (this.checkIfValidUUID(deviceID)) {
                Log.i("Lark", "loaded deviceID is UUID");
            } else {
                Log.i("Lark", "loaded deviceID is not UUID -> generate new ID");
                deviceID = this.generateNewUUID();
            }
        } catch (Exception e) {
            Log.e("Lark", "unable to read file " + this.deviceIDFile + ", exception = " + e);
            deviceID = this.generateNewUUID();
        }

        return deviceID;
    }
}
