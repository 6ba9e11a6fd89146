package com.dalrotor.scannertool.model.event;

/**
 * Posted when the locker's installed-app scan has queued its last package.
 */
public class AppScanFinishedEvent {}
