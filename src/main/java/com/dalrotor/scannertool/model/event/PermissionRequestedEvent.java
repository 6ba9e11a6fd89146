package com.dalrotor.scannertool.model.event;

/**
 * The usage-access permission was asked for.
 */
public class PermissionRequestedEvent {}
