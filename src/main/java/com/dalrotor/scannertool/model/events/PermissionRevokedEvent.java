package com.dalrotor.scannertool.model.events;

/**
 * The usage-access permission is gone.
 */
public class PermissionRevokedEvent {}
