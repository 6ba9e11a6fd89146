package com.dalrotor.scannertool.model.event;

/**
 * The home key was pressed.
 */
public class GoHomeEvent {}
