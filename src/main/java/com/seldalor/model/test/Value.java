/*
 * Plain mutable holder pairing a numeric id and an info text with an int value.
 */
package com.seldalor.model.test;

public class Value {
    public long id;
    public String info;
    public int value;

    public Value(long id, String info, int value) {
        this.id = id;
        this.info = info;
        this.value = value;
    }
}
