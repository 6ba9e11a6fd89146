package com.dalrotor.scannertool.model.event;

/**
 * Time for the periodic background checks.
 */
public class PeriodicCheckEvent {}
