/*
 * Keeps the chosen display language in PreferenceManager under app_language and applies it to a
 * context's Resources. When nothing is saved, getLanguage falls back to the system locale, mapped
 * through languageCode. updateLocaleIfNeed compares that code with the resources' first locale and
 * rewrites the configuration and the default Locale only when they differ. One lazily created
 * instance is shared through get().
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's display language: one of the sixteen codes offered in the settings screen.
 */
public class AppConfig {
    private static final List<String> LANGUAGES = Arrays.asList("en", "zh", "ar", "de", "es", "fr", "hi",
            "in", "it", "ja", "ko", "pt", "ru", "th", "tr", "vi");
    private static final String KEY_LANGUAGE = "app_language";

    private static AppConfig instance;

    public static AppConfig get() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    /**
     * The saved code; before any choice, the system language when it is one of the sixteen,
     * else "en".
     */
    public String getLanguage() {
        String saved = PreferenceManager.getString(KEY_LANGUAGE, "");
        if (!StringUtils.isEmpty(saved)) {
            // A saved value is returned as it is, even a code outside the sixteen, since
            // saveLanguage does not check it.
            return saved;
        }
        String system = languageCode(Resources.getSystem().getConfiguration().getLocales().get(0));
        // Example: a device in Indonesian reports id, which languageCode turns into in; in is in
        // the list, so in is returned. A device in Dutch gives nl, which is not in the list, so
        // the result falls back to en.
        return LANGUAGES.contains(system) ? system : "en";
    }

    public void saveLanguage(String language) {
        PreferenceManager.setString(KEY_LANGUAGE, language);
    }

    /**
     * Applies the saved language to the app's resources.
     */
    public void refreshLanguage() {
        updateLocaleIfNeed(ApplicationEx.getInstance());
    }

    /**
     * Switches the context's resources (and the default locale) to the app language when they
     * show another one.
     */
    public static void updateLocaleIfNeed(Context context) {
        String language = get().getLanguage();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // When the code already shown matches, the method returns without touching the
        // configuration, so repeated calls have no effect once the language is applied.
        if (language.equals(languageCode(config.getLocales().get(0)))) {
            return;
        }
        // The new locale carries only the language, with no country.
        Locale locale = new Locale(language);
        // The JVM default locale changes too, which affects locale-dependent formatting anywhere
        // in the process.
        Locale.setDefault(locale);
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Java reports Indonesian as "id"; the app's code for it is "in".
     */
    private static String languageCode(Locale locale) {
        if (locale == null) {
            return "";
        }
        String code = locale.getLanguage();
        return "id".equals(code) ? "in" : code;
    }
}
