package com.dalrotor.scannertool.model.event;

/**
 * The screen turned off.
 */
public class ScreenOffEvent {}
