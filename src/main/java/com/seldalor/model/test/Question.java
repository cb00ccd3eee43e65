/*
 * Base question: an id and prompt text, extended by the answer-type subclasses.
 */
package com.seldalor.model.test;

public class Question {

    public int      id;
    public String   info;

    public Question(int id, String info) {
        this.id = id;
        this.info = info;
    }

}
