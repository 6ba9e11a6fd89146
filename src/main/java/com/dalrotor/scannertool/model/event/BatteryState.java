/*
 * Battery snapshot built from a percent, a charging flag and a status. Scale and voltage are added
 * afterwards through setters that return this for chaining.
 */
package com.dalrotor.scannertool.model.event;

public class BatteryState {
    public int percent;

    public int scale;

    public int voltage;

    public boolean charging = false;

    public int status = -1;

    public BatteryState(int percent, boolean charging, int status) {
        this.percent = percent;
        this.charging = charging;
        this.status = status;
    }

    public BatteryState setVoltage(int voltage) {
        this.voltage = voltage;
        return this;
    }

    /**
     * Returns percent unchanged; it is not adjusted by scale.
     */
    public int batteryPercent() {
        return percent;
    }

    public BatteryState setScale(int scale) {
        this.scale = scale;
        return this;
    }
}
