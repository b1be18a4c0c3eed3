/*
 * ResponseFromBackend models a backend reply: a list of species answers plus a result string and
 * message. setError marks the reply as failed by setting result to "Error" and storing the
 * message.
 */
package io.brinenex.lark.model.answer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public final class ResponseFromBackend {
    @JsonProperty(value = "answer")
    private ArrayList<AnswerElement> answer = new ArrayList<>();
    @JsonProperty(value = "message")
    private String message;
    @JsonProperty(value = "result")
    private String result;

    public final void addAnswerElement(AnswerElement answerElement) {
        this.answer.add(answerElement);
    }

    public final ArrayList<AnswerElement> getAnswer() {
        return this.answer;
    }

    @JsonIgnore
    public final int getAnswerSize() {
        return this.answer.size();
    }

    @JsonIgnore
    public final String getMessage() {
        return this.message;
    }

    @JsonIgnore
    public final String getResult() {
        return this.result;
    }

    /**
     * Replaces the whole list, and a later addAnswerElement appends to the new one; passing null
     * makes later adds and size calls throw.
     */
    public final void setAnswer(ArrayList<AnswerElement> answer) {
        this.answer = answer;
    }

    @JsonIgnore
    public final void setError(String message) {
        this.result = "Error";
        this.message = message;
    }
}
