/*
 * Plain holder for one app's label, icon, name, version code, install time and uid.
 */
package com.dalrotor.scannertool.model.pojo;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public String packageLabel;
    public Drawable icon;
    public String appName;
    public int versionCode;
    public long installTime;
    public int uid;
}
