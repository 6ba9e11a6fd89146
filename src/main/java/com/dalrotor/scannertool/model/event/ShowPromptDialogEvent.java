package com.dalrotor.scannertool.model.event;

/**
 * The prompt dialog should be shown.
 */
public class ShowPromptDialogEvent {}
