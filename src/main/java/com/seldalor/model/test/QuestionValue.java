/*
 * A question with a list of Value entries; valueSelected starts null and is not set here.
 */
package com.seldalor.model.test;

import java.util.ArrayList;
import java.util.List;

public class QuestionValue extends Question {

    public List<Value>  values = new ArrayList<>();
    public Value        valueSelected;

    public QuestionValue(int id, String info) {
        super(id, info);
    }

}
