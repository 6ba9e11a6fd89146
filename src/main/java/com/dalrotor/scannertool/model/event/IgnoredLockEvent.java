package com.dalrotor.scannertool.model.event;

/**
 * A lock was skipped; the lock cover handles it without doing anything.
 */
public class IgnoredLockEvent {}
