package com.dalrotor.scannertool.model.event;

/**
 * Sampling should slow down.
 */
public class SlowSamplingEvent {}
