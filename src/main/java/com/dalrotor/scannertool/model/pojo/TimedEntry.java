/*
 * Serializable named time span from start to end with a selection flag; new entries start
 * unselected, while the copy constructor duplicates all four fields, including selected.
 */
package com.dalrotor.scannertool.model.pojo;

import java.io.Serializable;

public class TimedEntry implements Serializable{
    public String name;
    public boolean selected;
    public long start;
    public long end;

    public TimedEntry(String name, long start, long end){
        this.name = name;
        this.start = start;
        this.end = end;
        this.selected = false;
    }
    public TimedEntry(TimedEntry copy){
        this.name = copy.name;
        this.start = copy.start;
        this.end = copy.end;
        this.selected = copy.selected;
    }
}
