/*
 * Turns byte counts into locale-formatted text. Every public formatter funnels into format, which
 * divides by 1024 until the value fits a unit and rounds to the requested decimals. format returns
 * the number and the unit separately, and most callers join them with a space.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;

import java.util.Locale;

/**
 * Formats byte counts with the units B, KB, MB, GB and TB (1 KB = 1024 B). Where a ceil flag is
 * taken, true rounds the shown number up, so a non-zero size never shows smaller than it is.
 */
public class FileSizeUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The number in the current locale's digits.
     */
    public static String formatLocaleInteger(int value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    /**
     * For example "1.5 MB"; zeroText when the size is 0 or less.
     */
    public static String formatFileSize(Context context, long size, String zeroText) {
        if (size <= 0) {
            return zeroText;
        }
        // Delegates to the boolean overload with no zero text; the size is known to be positive at
        // this point.
        return formatFileSize(context, size, false);
    }

    /**
     * For example "1.5 MB"; the first zeroText, if given, when the size is 0 or less.
     */
    public static String formatFileSize(Context context, long size, boolean ceil, String... zeroText) {
        // Without a zeroText, a size of 0 or less still formats, as "0 B".
        if (size <= 0 && zeroText.length > 0) {
            return zeroText[0];
        }
        String[] parts = format(size, ceil, 1);
        return parts[0] + " " + parts[1];
    }

    /**
     * For example "2 MB", no decimals.
     */
    public static String formatSizeByteNoPoint(Context context, long size, boolean ceil) {
        String[] parts = format(size, ceil, 0);
        return parts[0] + " " + parts[1];
    }

    /**
     * The number and the unit apart, for example {"1.5", "MB"}.
     */
    public static String[] formatSizeByteToArray(Context context, long size, boolean ceil) {
        return format(size, ceil, 1);
    }

    /**
     * Bytes are always whole; larger units get the given number of decimals.
     */
    private static String[] format(long size, boolean ceil, int decimals) {
        // Negative sizes are clamped to 0 first.
        double value = Math.max(0, size);
        int unit = 0;
        // The loop stops at TB, so very large sizes stay in TB, for example 2048.0 TB. Rounding
        // comes after the unit is chosen, so 1048575 bytes (1023.999 KB) shows as 1024.0 KB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            decimals = 0;
        }
        double factor = Math.pow(10, decimals);
        // With one decimal, 1572864 bytes is exactly 1.5 MB. 1100000 bytes is 1.049 MB, which
        // rounds to 1.0 but ceils to 1.1.
        value = ceil ? Math.ceil(value * factor) / factor : Math.round(value * factor) / factor;
        // The default locale decides the decimal separator, so a German locale shows 1,5.
        return new String[]{String.format(Locale.getDefault(), "%." + decimals + "f", value), UNITS[unit]};
    }
}
