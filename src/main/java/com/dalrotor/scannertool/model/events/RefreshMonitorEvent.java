package com.dalrotor.scannertool.model.events;

/**
 * The foreground-app monitor should reload its state.
 */
public class RefreshMonitorEvent {}
