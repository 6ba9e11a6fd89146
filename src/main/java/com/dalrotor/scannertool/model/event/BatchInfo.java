package com.dalrotor.scannertool.model.event;

import java.util.ArrayList;
import java.util.List;

public class BatchInfo {

    public int size;

    public static List<com.c.a.b.f> items = new ArrayList<>();

    public com.c.a.a.a_2 result;

    /**
     * items is static, so every instance shares whatever list the latest constructor call set.
     */
    public BatchInfo(int size, List<com.c.a.b.f> items, com.c.a.a.a_2 result) {
        this.size = size;
        this.items = items;
        this.result = result;
    }
}
