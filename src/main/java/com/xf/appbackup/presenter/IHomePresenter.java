/*
 * Actions the home screen forwards to its presenter: loading apps to back up or restore, selection
 * changes, backup, restore, deleting backups and teardown.
 */
package com.xf.appbackup.presenter;

import android.content.Context;

import com.xf.appbackup.bean.AppInfo;

import java.util.List;

public interface IHomePresenter {
	void onShowAppToBackup(int showType);
	void onShowAppToRestore();
	
	void onToggleAll(boolean isChecked);
	void onListChange(List<AppInfo> appInfoList);
	void onBackup(boolean backupData);
	void onRestore(Context context, boolean restoreData);
	void onDeleteBackup();
	void onDestroy();
}
