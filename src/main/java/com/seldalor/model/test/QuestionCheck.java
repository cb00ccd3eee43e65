/*
 * A question answered through a list of Check options, which callers append to checks.
 */
package com.seldalor.model.test;

import java.util.ArrayList;
import java.util.List;

public class QuestionCheck extends Question {

    public List<Check> checks = new ArrayList<>();

    public QuestionCheck(int id, String info) {
        super(id, info);
    }

}
