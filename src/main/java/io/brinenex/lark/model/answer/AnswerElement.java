/*
 * AnswerElement pairs one species with its probability, as one entry in a backend answer list.
 */
package io.brinenex.lark.model.answer;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.brinenex.lark.model.species.Species;

public class AnswerElement {
    @JsonProperty(value = "species")
    private Species species;
    @JsonProperty(value = "probability")
    private double probability;

    /**
     * The annotated parameters let Jackson build instances from JSON through this constructor,
     * because the class has no no-argument constructor.
     */
    public AnswerElement(
        @JsonProperty(value = "species") Species species,
        @JsonProperty(value = "probability") double probability
    ) {
        this.species = species;
        this.probability = probability;
    }
    public double getProbability() {
        return this.probability;
    }
    public Species getSpecies() {
        return this.species;
    }
}
