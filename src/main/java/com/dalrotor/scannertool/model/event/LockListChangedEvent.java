package com.dalrotor.scannertool.model.event;

/**
 * The set of locked apps changed.
 */
public class LockListChangedEvent {}
