/*
 * Shows a toast with an app's label when a broadcast arrives. The package name comes from the
 * scheme-specific part of the intent data, and the label is read from the package manager.
 */
package com.xf.appbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.xf.appbackup.util.ShowMessageUtil;

public class AppInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(intent.getData().getSchemeSpecificPart(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		ShowMessageUtil.showToast(context, appInfo.loadLabel(pm) + "已安装");
	}
}
