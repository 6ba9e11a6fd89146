/*
 * Holds a list of strings and a flag. The one-argument constructor sets the flag to true, and the
 * two-argument one takes it as given.
 */
package com.dalrotor.scannertool.model.event;

import java.util.ArrayList;

public class StringListHolder {

    public ArrayList<String> strings;
    public boolean flag;

    public StringListHolder(ArrayList<String> strings) {
        this.strings = strings;
        flag = true;
    }

    public StringListHolder(ArrayList<String> strings, boolean flag) {
        this.strings = strings;
        this.flag = flag;
    }

}
