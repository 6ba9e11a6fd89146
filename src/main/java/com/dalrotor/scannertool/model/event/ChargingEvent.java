package com.dalrotor.scannertool.model.event;

/**
 * A change in charging, for the quick-charging page.
 */
public class ChargingEvent {}
