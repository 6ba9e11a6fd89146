/*
 * Carries an enabled flag and a count, both set by the constructor.
 */
package com.dalrotor.scannertool.model.event;

public class SwitchState {
    public int count;
    public boolean enabled;

    public SwitchState(boolean enabled, int count) {
        this.enabled = enabled;
        this.count = count;
    }
}
