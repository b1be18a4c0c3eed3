/*
 * FieldRecording groups a captured sound file with where and when it was recorded. Coordinates and
 * time are null until initCoordinates and initCurrentDateTime are called, or until they are set.
 * Only those two parts are serialized; the file is kept out of the JSON and handed out through
 * extractAudioFile.
 */
package io.brinenex.lark.model.field_data;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

public final class FieldRecording {
    @JsonProperty(value = "coordinates")
    private Coordinates coordinates;
    @JsonIgnore
    private final File soundFile;
    @JsonProperty(value = "customTime")
    private CustomTime customTime;
    public FieldRecording(File soundFile) {
        this.soundFile = soundFile;
    }

    /**
     * Returns the same File object given to the constructor.
     */
    public final File extractAudioFile() {
        return this.soundFile;
    }

    public final Coordinates getCoordinates() {
        return this.coordinates;
    }

    public final CustomTime getCustomTime() {
        return this.customTime;
    }

    public final void initCoordinates(Location location) {
        this.coordinates = new Coordinates(location);
    }

    public final void initCurrentDateTime() {
        this.customTime = new CustomTime();
    }

    public final void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public final void setCustomTime(CustomTime customTime) {
        this.customTime = customTime;
    }
}
