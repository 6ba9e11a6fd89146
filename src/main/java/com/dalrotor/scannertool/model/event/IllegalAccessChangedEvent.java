package com.dalrotor.scannertool.model.event;

/**
 * The record of wrong-password attempts changed.
 */
public class IllegalAccessChangedEvent {}
