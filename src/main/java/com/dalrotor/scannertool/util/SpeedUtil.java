/*
 * Works out transfer speeds from byte counts and elapsed time, and formats them through
 * FileSizeUtil with a "/s" suffix. One variant returns styled text in which only the unit is
 * coloured.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalrotor.scannertool.app.ApplicationEx;

public class SpeedUtil {

    /**
     * For example, 5,000,000 bytes in 2,000 ms gives 5,000,000 × 1000 / 2000 = 2,500,000 bytes per
     * second. Multiplying before dividing keeps precision for sub-second times, and an elapsed
     * time of 0 returns 0 instead of dividing by zero.
     */
    public static long bytesPerSecondSpeed(long fileSize, long elapsedMillis) {
        long speed = 0;
        if (elapsedMillis != 0) {
            speed = fileSize * 1000 / elapsedMillis;
        }
        return speed;
    }

    public static String speedToString(long speed) {
        return FileSizeUtil.formatFileSize(ApplicationEx.getInstance().getApplicationContext(), speed, "0B") + "/s";
    }

    public static String speedToStringCeil(long speed) {
        return FileSizeUtil.formatSizeByteNoPoint(ApplicationEx.getInstance().getApplicationContext(), speed, true) + "/s";
    }

    public static SpannableStringBuilder speedToStringForColor(long speed,final int colorRes) {
        final Context context = ApplicationEx.getInstance().getApplicationContext();
        // Index 0 holds the number and index 1 holds the unit, which gets "/s" appended.
        String[] formatSize = FileSizeUtil.formatSizeByteToArray(context, speed, true);
        SpannableStringBuilder ssb;
        ssb = new SpannableStringBuilder();
        String value = formatSize[1] = formatSize[1] + "/s";
        SpannableString ss;
        ss = new SpannableString(value);
        // colours the unit part without an underline
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(colorRes));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {

            }
        };
        // The span covers the whole unit string, and with SPAN_EXCLUSIVE_INCLUSIVE any text later
        // appended at its end is also coloured.
        ss.setSpan(clickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The result is the number, a space, and then the coloured unit with "/s".
        ssb.append((formatSize[0] + " ")).append(ss);
        return ssb;
    }
}
