/*
 * Mutable record of one app, found either among installed apps or in a backup folder, holding what
 * the lists display and what backup and restore need, plus the user's selection.
 */
package com.xf.appbackup.bean;

import android.graphics.drawable.Drawable;

public class AppInfo {

    private String packageName;//包名
    private String appName;//APP名称
    private Drawable appIcon;//图标
    /**
     * Path of the APK: the installed source file, or the APK inside the backup folder.
     */
    private String appSourcePath;//源文件地址
    /**
     * Null when no usable data backup exists; the list then shows its no-data label.
     */
    private String dataPath;//数据地址
    /**
     * APK file length in bytes; the list divides it by 1024 twice to get megabytes.
     */
    private long appSize;//应用程序的大小
    private boolean selected;//是否选中
    /**
     * Defaults to true. Only the restore load sets it, based on whether the package manager knows
     * the package.
     */
    private boolean installed = true;//是否安装


    public AppInfo() {
        super();
    }

    /**
     * Leaves selected false and installed true.
     */
    public AppInfo(String packageName, String appName, Drawable appIcon, String appSourcePath, String dataPath, long appSize) {
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.appSourcePath = appSourcePath;
        this.dataPath = dataPath;
        this.appSize = appSize;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppSourcePath() {
        return appSourcePath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppSourcePath(String appSourcePath) {
        this.appSourcePath = appSourcePath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

}
