/*
 * Sets the process up once: onCreate stores the singleton before anything that may call
 * getInstance, then initialises ActiveAndroid, forces the ReceiverManager singleton into being and
 * starts the services. onTerminate tells every registered close listener once and then forgets
 * them. The listeners sit in a copy-on-write list, so one may be added while others are being
 * told. The class also hands out the global settings file and opens the CPU cooler screen for the
 * main page.
 */
package com.dalrotor.scannertool.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.activeandroid.ActiveAndroid;
import com.dalrotor.scannertool.activity.CpuUsageListActivity;
import com.dalrotor.scannertool.locker.ReceiverManager;
import com.dalrotor.scannertool.locker.ServiceStarter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: a singleton reachable from anywhere through getInstance(), which also serves as
 * the app-wide Context. onCreate opens the database, registers the app-wide receivers and starts
 * the background services.
 */
public class ApplicationEx extends Application {

    /**
     * Told when the app closes. The app-wide managers that register here (receivers, event bus
     * subscribers) live as long as the process, so "close" is the end of the application
     * (onTerminate), not the closing of its last screen.
     */
    public interface AppCloseListener {
        void onAppClose();
    }

    /**
     * Null until onCreate runs, so getInstance called before that returns null.
     */
    private static ApplicationEx instance;

    /**
     * Copy-on-write so onTerminate can iterate while a listener adds another, with no
     * ConcurrentModificationException; adds are rare, so the copying costs little.
     */
    private final List<AppCloseListener> closeListeners = new CopyOnWriteArrayList<>();

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the calls below (and static initialisers they trigger) use getInstance().
        instance = this;
        ActiveAndroid.initialize(this);
        // The first getInstance registers every app-wide receiver.
        ReceiverManager.getInstance();
        ServiceStarter.startAllServiceIfNeed(this);
    }

    @Override
    public void onTerminate() {
        for (AppCloseListener listener : closeListeners) {
            listener.onAppClose();
        }
        // Cleared after notifying, so each listener is told at most once.
        closeListeners.clear();
        super.onTerminate();
    }

    public void addListener(AppCloseListener listener) {
        // Duplicates, judged by equals, are skipped, so a listener added twice is told once.
        if (!closeListeners.contains(listener)) {
            closeListeners.add(listener);
        }
    }

    /**
     * App-wide settings kept apart from PreferenceManager's file; SettingActivity keeps the chosen
     * language here under "lion_language".
     */
    public SharedPreferences getGlobalSettingPreference() {
        // MODE_PRIVATE keeps the file to this app; the same name gives the same file on every
        // call.
        return getSharedPreferences("global_setting", Context.MODE_PRIVATE);
    }

    /**
     * The cooler card on the main page opens the CPU cooler screen.
     */
    public void onClickCooler(Activity activity) {
        // Started from the given activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
        activity.startActivity(new Intent(activity, CpuUsageListActivity.class));
    }
}
