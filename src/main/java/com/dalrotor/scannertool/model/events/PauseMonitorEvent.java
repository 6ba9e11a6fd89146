package com.dalrotor.scannertool.model.events;

/**
 * The foreground-app monitor should pause.
 */
public class PauseMonitorEvent {}
