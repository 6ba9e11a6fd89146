package com.dalrotor.scannertool.model.event;

/**
 * A server configuration was applied.
 */
public class ServerConfigChangedEvent {}
