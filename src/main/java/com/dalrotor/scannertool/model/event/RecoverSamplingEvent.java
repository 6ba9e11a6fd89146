package com.dalrotor.scannertool.model.event;

/**
 * Sampling may go back to its normal period.
 */
public class RecoverSamplingEvent {}
