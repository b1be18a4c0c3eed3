/*
 * Species describes a bird species by Latin name, optional common name, image URL and Wikipedia
 * URL. The four-argument constructor is the JSON creator. Setting the UI language rebuilds the
 * Wikipedia URL from the Latin name, so it replaces any URL that came from the backend.
 */
package io.brinenex.lark.model.species;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Species {
    @JsonProperty(value = "imageUrl")
    private String imageUrl;

    @JsonProperty(value = "speciesNameLatin")
    private String speciesNameLatin;

    @JsonProperty(value = "speciesNameCommon")
    private String speciesNameCommon;

    @JsonProperty(value = "wikiUrl")
    private String wikiUrl;

    /**
     * The language is used only to pick the wiki subdomain and is not serialized.
     */
    @JsonIgnore
    private String currentLanguage;

    public Species(String speciesNameLatin) {
        this.speciesNameLatin = speciesNameLatin;
    }

    public Species(String speciesNameLatin, String speciesNameCommon) {
        this.speciesNameLatin = speciesNameLatin;
        this.speciesNameCommon = speciesNameCommon;
    }

    public Species(String speciesNameLatin, String speciesNameCommon, String imageUrl) {
        this.speciesNameLatin = speciesNameLatin;
        this.speciesNameCommon = speciesNameCommon;
        this.imageUrl = imageUrl;
    }

    public Species(
        @JsonProperty(value = "speciesNameLatin") String speciesNameLatin,
        @JsonProperty(value = "speciesNameCommon") String speciesNameCommon,
        @JsonProperty(value = "imageUrl") String imageUrl,
        @JsonProperty(value = "wikiUrl") String wikiUrl
    ) {
        this.speciesNameLatin = speciesNameLatin;
        this.speciesNameCommon = speciesNameCommon;
        this.imageUrl = imageUrl;
        this.wikiUrl = wikiUrl;
    }

    /**
     * With language "de" the host gets a "de." prefix, and with a null language it has no prefix.
     * Spaces in the Latin name become underscores, so "Turdus merula" becomes "Turdus_merula". A
     * null Latin name throws a NullPointerException here.
     */
    private void generateWikiUrl() {
        this.wikiUrl = "https://";
        if (this.currentLanguage != null) this.wikiUrl += this.currentLanguage + ".";
        this.wikiUrl += "wikipedia.org/wiki/";
        this.wikiUrl += speciesNameLatin.replace(" ", "_");
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSpeciesNameCommon() {
        return speciesNameCommon;
    }

    public String getSpeciesNameLatin() {
        return speciesNameLatin;
    }

    public String getWikiUrl() {
        return wikiUrl;
    }

    /**
     * Every call regenerates wikiUrl, including calls that pass the same language again.
     */
    public void setCurrentLanguage(String language) {
        this.currentLanguage = language;
        this.generateWikiUrl();
    }
}
