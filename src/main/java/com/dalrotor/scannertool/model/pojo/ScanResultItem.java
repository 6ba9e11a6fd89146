/*
 * Serializable result of one scan step; items start clean, so hasProblem is false until clean is
 * cleared.
 */
package com.dalrotor.scannertool.model.pojo;

import com.dalrotor.scannertool.scan.action.ScanActionType;

import java.io.Serializable;

public class ScanResultItem implements Serializable{
    public int type;
    public long timestamp;
    public String name;
    public ScanActionType result;
    public boolean clean = true;
    /**
     * Must hold a Serializable value or null, or serializing the item fails.
     */
    public Object extra;

    public boolean hasProblem(){
        return !clean;
    }
}
