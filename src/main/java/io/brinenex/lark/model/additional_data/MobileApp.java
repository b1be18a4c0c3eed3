/*
 * MobileApp carries fixed identifiers of this app build, the application ID, numeric version code
 * and version name, for serialization alongside device and user data.
 */
package io.brinenex.lark.model.additional_data;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class MobileApp {
    @JsonProperty(value = "applicationId")
    private final String applicationId;
    @JsonProperty(value = "versionCode")
    private final int versionCode;
    @JsonProperty(value = "versionName")
    private final String versionName;
    /**
     * The values are literals, so they must be edited by hand when the build version changes.
     */
    public MobileApp() {
        this.applicationId = "io.brinenex.lark";
        this.versionCode = 251;
        this.versionName = "0.9.4-beta1";
    }

    public final String getApplicationId() {
        return this.applicationId;
    }

    public final int getVersionCode() {
        return this.versionCode;
    }

    public final String getVersionName() {
        return this.versionName;
    }
}
