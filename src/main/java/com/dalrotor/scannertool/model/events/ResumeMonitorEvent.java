package com.dalrotor.scannertool.model.events;

/**
 * The foreground-app monitor should resume.
 */
public class ResumeMonitorEvent {}
