package com.dalrotor.scannertool.model.event;

/**
 * The locker settings (password, lock type) changed.
 */
public class LockSettingsChangedEvent {}
