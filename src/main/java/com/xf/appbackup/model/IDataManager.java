/*
 * Contract for loading app lists, either installed apps to back up or backups to restore, and for
 * backing up, restoring or deleting backups of the selected apps.
 */
package com.xf.appbackup.model;

import android.content.Context;

import com.xf.appbackup.bean.AppInfo;

import java.util.List;

public interface IDataManager {

    public void onLoadAppInfoListToBackup(Context context, int type);

    public void onLoadAppInfoListToRestore(Context context);

    public void onBackup(List<AppInfo> selectedAppInfoList, String desAppPath, String desDataPath, boolean backupData);

    public void onRestore(Context context, List<AppInfo> selectedAppInfoList, boolean restoreData);

    public void onDeleteBackup(List<AppInfo> selectedAppInfoList);

}
