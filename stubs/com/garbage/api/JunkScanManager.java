// Stand-in for the junk SDK's com.garbage.api.JunkScanManager (not available). Junk is what this app
// can see and delete: the files in its cache dir (SECTION_CACHE), in its external cache dirs
// (SECTION_EXTERNAL_CACHE) and the *.tmp files in its files dirs (SECTION_TEMP); other bits of the
// scan flag are ignored. startPreload scans on a background thread and reports through the listener;
// cleanJunk deletes the files the last scan found.
package com.garbage.api;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JunkScanManager {
    public static final int SECTION_CACHE = 1;
    public static final int SECTION_EXTERNAL_CACHE = 4;
    public static final int SECTION_TEMP = 8;
    private static final int[] SECTIONS = {SECTION_CACHE, SECTION_EXTERNAL_CACHE, SECTION_TEMP};

    private static JunkScanManager instance;

    private final Context context;
    private List<File> junkFiles = new ArrayList<File>();
    private volatile long totalJunkSize;
    private boolean scanning;

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkScanManager(context.getApplicationContext());
        }
        return instance;
    }

    private JunkScanManager(Context context) {
        this.context = context;
    }

    /** Bytes of junk found by the last scan (the running total while a scan is going on). */
    public long getTotalJunkSize() {
        return totalJunkSize;
    }

    /** Starts a scan of the sections in flag; false when a scan is already running. */
    public synchronized boolean startPreload(final int flag, final JunkScanManagerListener listener) {
        if (scanning) {
            return false;
        }
        scanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan(flag, listener);
            }
        }, "junk-scan").start();
        return true;
    }

    /**
     * Deletes the files the last scan found and returns the bytes freed; files that could not be
     * deleted stay counted in getTotalJunkSize(). Does nothing while a scan is running.
     */
    public synchronized long cleanJunk() {
        long freed = 0;
        if (scanning) {
            return 0;
        }
        List<File> left = new ArrayList<File>();
        for (File file : junkFiles) {
            long size = file.length();
            if (file.delete() || !file.exists()) {
                freed += size;
            } else {
                left.add(file);
            }
        }
        junkFiles = left;
        totalJunkSize -= freed;
        return freed;
    }

    private void scan(int flag, JunkScanManagerListener listener) {
        List<File> found = new ArrayList<File>();
        totalJunkSize = 0;
        try {
            listener.onScanStart(flag);
            for (int section : SECTIONS) {
                if ((flag & section) == 0) {
                    continue;
                }
                List<File> sectionFiles = new ArrayList<File>();
                for (File root : roots(section)) {
                    if (root != null) {
                        collect(root, section, sectionFiles, listener);
                        listener.onSucScanOnePath(section, root.getPath());
                    }
                }
                listener.onScanSectionEnd(section, sectionFiles.size());
                found.addAll(sectionFiles);
            }
        } catch (RuntimeException e) {
            synchronized (this) {
                scanning = false;
            }
            listener.onScanInterrupted(flag);
            return;
        }
        synchronized (this) {
            junkFiles = found;
            scanning = false;
        }
        listener.onScanEnd(flag);
    }

    private List<File> roots(int section) {
        List<File> roots = new ArrayList<File>();
        if (section == SECTION_CACHE) {
            roots.add(context.getCacheDir());
        } else if (section == SECTION_EXTERNAL_CACHE) {
            File[] dirs = context.getExternalCacheDirs();
            if (dirs != null) {
                for (File dir : dirs) {
                    roots.add(dir);
                }
            }
        } else {
            roots.add(context.getFilesDir());
            roots.add(context.getExternalFilesDir(null));
        }
        return roots;
    }

    private void collect(File dir, int section, List<File> sectionFiles, JunkScanManagerListener listener) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, section, sectionFiles, listener);
            } else if (section != SECTION_TEMP || child.getName().endsWith(".tmp")) {
                sectionFiles.add(child);
                totalJunkSize += child.length();
                listener.onJunkDataUpdate(section, sectionFiles.size());
            }
        }
    }
}
