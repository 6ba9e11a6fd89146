package com.dalrotor.scannertool.model.event;

/**
 * The user locked or unlocked apps in the locker screen.
 */
public class LockerAppsChangedEvent {}
