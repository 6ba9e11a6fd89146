/*
 * Constant only: both the sender and the reader of the extra must use this key.
 */
package com.dalrotor.scannertool.view;

/**
 * Holds the Intent extra key of the feature a result screen was opened for (32 Wi-Fi scan, 64 the
 * other scans).
 */
public class FeatureFillView {

    public static final String KEY_FEATURE_TYPE = "feature_type";
}
