/*
 * Carries a long-press flag that defaults to false, set through a chaining setter.
 */
package com.dalrotor.scannertool.model.event;

public class PressState {
    public boolean longPress = false;

    public PressState setLongPress(boolean longPress) {
        this.longPress = longPress;
        return this;
    }
}
