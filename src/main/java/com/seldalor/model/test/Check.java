/*
 * One answer option: a numeric id, its label text and a selected flag.
 */
package com.seldalor.model.test;

public class Check {

    public int id;
    public String info;
    public boolean value;

    public Check(int id, String info, boolean value) {
        this.id = id;
        this.info = info;
        this.value = value;
    }

}
