/*
 * Holds two strings in public fields set by the constructor.
 */
package com.dalrotor.scannertool.model.event;

public class NamePair {
    public String first;
    public String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
