/*
 * Static shortcuts to app resources through the ApplicationEx instance, plus a lazily loaded font
 * that is kept for the rest of the process.
 */
package com.dalrotor.scannertool.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dalrotor.scannertool.app.ApplicationEx;

/**
 * App resources, read through the application (so in the app language once
 * AppConfig.updateLocaleIfNeed has run).
 */
public class ResourceUtil {
    /**
     * The cached font is null until the first getFontProductSansRegular call, and is never cleared
     * after that.
     */
    private static Typeface productSansRegular;

    public static String getString(int resId) {
        return ApplicationEx.getInstance().getResources().getString(resId);
    }

    public static int getColor(int resId) {
        return ApplicationEx.getInstance().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ApplicationEx.getInstance().getResources().getDrawable(resId);
    }

    /**
     * The typeface of assets/fonts/ProductSans-Regular.ttf, loaded once.
     */
    public static synchronized Typeface getFontProductSansRegular() {
        // The method is synchronized on the class, so threads racing on the first call load the
        // asset only once.
        if (productSansRegular == null) {
            productSansRegular = Typeface.createFromAsset(ApplicationEx.getInstance().getAssets(), "fonts/ProductSans-Regular.ttf");
        }
        return productSansRegular;
    }
}
