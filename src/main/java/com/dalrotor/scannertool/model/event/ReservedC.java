package com.dalrotor.scannertool.model.event;

/**
 * Empty event type; LockerAppDao posts one after saving a locker app.
 */
public class ReservedC {}
