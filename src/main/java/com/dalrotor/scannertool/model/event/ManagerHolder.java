/*
 * Event wrapping one manager, set at construction and readable only through getManager.
 */
package com.dalrotor.scannertool.model.event;

public class ManagerHolder {
    private com.b.a.a.c_2 manager;

    public ManagerHolder(com.b.a.a.c_2 manager) {
        this.manager = manager;
    }

    public com.b.a.a.c_2 getManager() {
        return manager;
    }
}
