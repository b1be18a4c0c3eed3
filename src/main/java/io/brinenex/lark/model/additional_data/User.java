/*
 * User holds a user ID for serialization, which this constructor always sets to an empty string.
 */
package io.brinenex.lark.model.additional_data;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class User {
    @JsonProperty(value = "userId")
    private final String userId;
    public User() {
        this.userId = "";
    }

    public final String getUserId() {
        return this.userId;
    }
}
