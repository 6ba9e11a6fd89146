/*
 * Mutable holder for one title string, null until a caller sets it.
 */
package com.dalrotor.scannertool.model.event;

public class TitleHolder {
    public String title;

    public TitleHolder(){}
}
