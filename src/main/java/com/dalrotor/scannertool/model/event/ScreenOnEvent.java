package com.dalrotor.scannertool.model.event;

/**
 * The screen turned on.
 */
public class ScreenOnEvent {}
