package io.brinenex.lark.model.taxons

/** Builds a species' wiki page address, as model.species.Species does. */
object WikiUrls {
    fun generate(latinName: String, language: String): String =
        "https://" + language + ".wikipedia.org/wiki/" + latinName.replace(" ", "_")
}
