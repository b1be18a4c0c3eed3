/*
 * Holds one species' Latin name plus optional common name, image URL and wiki URL, all written to
 * and read from JSON under matching property names. Only the four-argument constructor names every
 * parameter for JSON. The shorter constructors leave the remaining fields null. Setters are
 * private, so after construction only generateWikiUrl changes a field, and it derives wikiUrl from
 * the Latin name.
 */
package io.brinenex.lark.model.taxons

import com.fasterxml.jackson.annotation.JsonProperty

class Species {

    @JsonProperty("speciesNameLatin")
    val speciesNameLatin: String

    @JsonProperty("speciesNameCommon")
    var speciesNameCommon: String? = null
        private set

    @JsonProperty("imageUrl")
    var imageUrl: String? = null
        private set

    @JsonProperty("wikiUrl")
    var wikiUrl: String? = null
        private set

    constructor(speciesNameLatin: String) {
        this.speciesNameLatin = speciesNameLatin
    }

    constructor(speciesNameLatin: String, speciesNameCommon: String?) {
        this.speciesNameLatin = speciesNameLatin
        this.speciesNameCommon = speciesNameCommon
    }

    constructor(speciesNameLatin: String, speciesNameCommon: String?, imageUrl: String?) {
        this.speciesNameLatin = speciesNameLatin
        this.speciesNameCommon = speciesNameCommon
        this.imageUrl = imageUrl
    }

    constructor(
        @JsonProperty("speciesNameLatin")
        speciesNameLatin: String,
        @JsonProperty("speciesNameCommon")
        speciesNameCommon: String?,
        @JsonProperty("imageUrl")
        imageUrl: String?,
        @JsonProperty("wikiUrl")
        wikiUrl: String?
    ) {
        this.speciesNameLatin = speciesNameLatin
        this.speciesNameCommon = speciesNameCommon
        this.imageUrl = imageUrl
        this.wikiUrl = wikiUrl
    }

    // Falls back to English when no language is given
    fun generateWikiUrl(currentLanguage: String?) {
        // Overwrites any wikiUrl given to a constructor. A non-null language is passed through
        // unchanged, so only null selects "en".
        this.wikiUrl = if (currentLanguage != null) WikiUrls.generate(speciesNameLatin, currentLanguage) else WikiUrls.generate(
            speciesNameLatin, "en")
    }
}
