/*
 * Converts dp to whole pixels with the caller's Resources, rounding the result of
 * TypedValue.applyDimension.
 */
package com.dalrotor.scannertool.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionUtil {

    public static int dpToPx(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
