package com.dalrotor.scannertool.model.event;

/**
 * Empty class; receivers can tell it apart only by its type.
 */
public class ReservedD {}
