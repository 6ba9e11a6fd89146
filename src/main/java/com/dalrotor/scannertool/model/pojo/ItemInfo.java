/*
 * Serializable named entry with a size and a count; entries start checked.
 */
package com.dalrotor.scannertool.model.pojo;

import java.io.Serializable;

public class ItemInfo implements Serializable{
    public String name;
    public boolean checked = true;
    public long size;
    public int count;
}
