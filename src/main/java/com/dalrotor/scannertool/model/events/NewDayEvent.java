package com.dalrotor.scannertool.model.events;

/**
 * The calendar day changed.
 */
public class NewDayEvent {}
