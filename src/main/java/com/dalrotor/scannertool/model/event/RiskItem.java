/*
 * Pairs a name with one of four risk levels. Both fields are public and may hold null.
 */
package com.dalrotor.scannertool.model.event;

public class RiskItem {
    public enum RiskLevel{
        IMPORTANT,
        SYS,
        OTHERS,
        NOTDECISION
    }

    public String name;
    public RiskLevel level;

    public RiskItem(String name, RiskItem.RiskLevel level) {
        this.name = name;
        this.level = level;
    }
}
