/*
 * Event bundling a size, a list of items and one result. The constructor stores the given list
 * itself, replacing the empty default.
 */
package com.dalrotor.scannertool.model.event;

import java.util.ArrayList;
import java.util.List;

public class BatchInfo {

    public int size;

    public List<com.c.a.b.f> items = new ArrayList<>();

    public com.c.a.a.a_2 result;

    public BatchInfo(int size, List<com.c.a.b.f> items, com.c.a.a.a_2 result) {
        this.size = size;
        this.items = items;
        this.result = result;
    }
}
