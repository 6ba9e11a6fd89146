/*
 * Mutable holder for one label string, null until a caller assigns it.
 */
package com.dalrotor.scannertool.model.event;

public class LabelHolder {
    public String label;

    public LabelHolder(){}
}
