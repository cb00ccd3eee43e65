/*
 * A set of questions grouped under one info text, identified by id; the question list starts
 * empty.
 */
package com.seldalor.model.test;

import java.util.ArrayList;
import java.util.List;

public class GroupTest {

    public int id;
    public List<Question> questions = new ArrayList<>();
    public String info;

    public GroupTest(int id, String info) {
        this.id = id;
        this.info = info;
    }

}
