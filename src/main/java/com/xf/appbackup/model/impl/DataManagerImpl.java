/*
 * Builds app lists on background threads and runs backup, restore and deletion through the shared
 * TaskExecutor, reporting to two optional listeners. Each load replaces the appInfoList field with
 * a new list, fills it on its own thread, then posts that list to the handler. The handler passes
 * the list to OnDataLoadListener only if it is still the field's current list. Each operation
 * reports onStart, gives an adapter to the TaskExecutor singleton with this object as progress
 * listener, and starts it. Progress comes back through onCountChange, which forwards the counts
 * and signals the end.
 */
package com.xf.appbackup.model.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.xf.appbackup.adapter.AppBackupAdapter;
import com.xf.appbackup.adapter.AppRestoreAdapter;
import com.xf.appbackup.adapter.BackupDeleteAdapter;
import com.xf.appbackup.bean.AppInfo;
import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.model.IDataManager;
import com.xf.appbackup.util.FileUtil;
import com.xf.appbackup.util.TaskExecutor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class DataManagerImpl implements IDataManager, AppBackupAdapter.OnDataStateChangeListener {

    /**
     * Optional. It receives onLoadStart on the calling thread and the results on the handler's
     * thread.
     */
    private OnDataLoadListener dataLoadListener;
    private OnDataOperateListener dataOperateListener;

    /**
     * The most recent load's list; the handler compares each message's list against it by
     * identity.
     */
    private List<AppInfo> appInfoList;
    /**
     * Created on the constructing thread so load results are delivered back there; the message
     * carries the list its load filled, and only the latest load's list is shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != appInfoList) {
                return;
            }
            if (dataLoadListener != null) {
                dataLoadListener.onLoadEnd(appInfoList);
            }
            // An empty result gets onLoadEnd first and then onNoData.
            if (appInfoList.size() == 0 && dataLoadListener != null) {
                dataLoadListener.onNoData();
            }
        }
    };

    public void setDataLoadListener(OnDataLoadListener dataLoadListener) {
        this.dataLoadListener = dataLoadListener;
    }

    public void setDataOperateListener(OnDataOperateListener dataOperateListener) {
        this.dataOperateListener = dataOperateListener;
    }

    @Override
    public void onLoadAppInfoListToBackup(final Context context, final int type) {
        if (dataLoadListener != null) {
            dataLoadListener.onLoadStart();
        }
        // A fresh list each load, filled by its own thread only, so a reload never appends to old
        // results.
        final List<AppInfo> appInfoList = this.appInfoList = new ArrayList<AppInfo>();
        new Thread() {
            @Override
            public void run() {
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> applicationInfoList = pm.getInstalledApplications(0);
                int size = applicationInfoList.size();
                for (int i = 0; i < size; i++) {
                    ApplicationInfo applicationInfo = applicationInfoList.get(i);
                    // TYPE_ALL accepts every app. Otherwise the masked system bit, 0 for a user
                    // app and 1 for a system app, must equal type.
                    if (type == Flags.TYPE_ALL || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == type) {//原生应用 和  第三方应用
                        // Apps whose source file is missing on disk are skipped.
                        File fileApp = new File(applicationInfo.sourceDir);
                        if (fileApp != null && fileApp.exists()) {
                            // Spaces are stripped from the label, so "My Notes" becomes "MyNotes".
                            // dataPath is built from the package name without checking that it
                            // exists, so these rows never show the no-data label. The size is the
                            // APK length alone.
                            AppInfo appInfo = new AppInfo(
                                    applicationInfo.packageName,//包名
                                    applicationInfo.loadLabel(pm).toString().replace(" ", ""),//应用程序的名称
                                    applicationInfo.loadIcon(pm),//应用程序的图标
                                    applicationInfo.sourceDir,//源文件地址
                                    "/data/data/" + applicationInfo.packageName,//数据路径
                                    fileApp.length());//应用程序的大小
                            appInfoList.add(appInfo);
                        }
                    }
                }
                // The list travels as the message object so the handler can tell a stale load from
                // the current one.
                handler.obtainMessage(0x110, appInfoList).sendToTarget();
            }
        }.start();
    }

    @Override
    public void onLoadAppInfoListToRestore(final Context context) {
        if (dataLoadListener != null) {
            dataLoadListener.onLoadStart();
        }
        // Created before the thread starts, so appInfoList is never left pointing at the old list.
        final List<AppInfo> appInfoList = this.appInfoList = new ArrayList<AppInfo>();
        new Thread() {
            @Override
            public void run() {
                PackageManager pm = context.getPackageManager();
                // Expected layout: one folder per backup under BACKUP_DIR, each holding an app
                // folder and optionally a data folder.
                File backedUpAppDir = new File(Flags.BACKUP_DIR);
                if (backedUpAppDir != null && backedUpAppDir.exists()) {
                    File[] appList = backedUpAppDir.listFiles();
                    if (appList != null && appList.length > 0) {
                        int length = appList.length;
                        for (int i = 0; i < length; i++) {
                            // appList[i] is not checked to be a folder; a plain file yields app
                            // and data paths that do not exist, so it is skipped.
                            File appDir = new File(appList[i].getAbsolutePath() + "/app");
                            File dataDir = new File(appList[i].getAbsolutePath() + "/data");
                            if (appDir != null && appDir.exists() && FileUtil.hasFlagFile(appDir.getAbsolutePath())) {//确保该应用程序的备份文件有效
                                // Only APK files are listed, so the marker file is never
                                // taken for the APK; the first one found is used.
                                File[] appFiles = appDir.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.endsWith(".apk");
                                    }
                                });
                                if (appFiles != null && appFiles.length > 0 && appFiles[0].getName().endsWith(".apk")) {
                                    // Parses the APK archive without installing it; a null result
                                    // drops the entry.
                                    PackageInfo packageInfo = pm.getPackageArchiveInfo(
                                            appFiles[0].getAbsolutePath(),
                                            PackageManager.GET_ACTIVITIES
                                    );
                                    if (packageInfo != null) {
                                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                        AppInfo appInfo = new AppInfo();
                                        appInfo.setPackageName(applicationInfo.packageName);
                                        // The display name comes from the file name, not the
                                        // label: "Notes.apk" gives "Notes".
                                        appInfo.setAppName(appFiles[0].getName().substring(0, appFiles[0].getName().lastIndexOf(".apk")));
                                        appInfo.setAppIcon(applicationInfo.loadIcon(pm));
                                        appInfo.setAppSourcePath(appFiles[0].getAbsolutePath());
                                        appInfo.setAppSize(appFiles[0].length());
                                        // Installed only if the package manager knows the package.
                                        // The exception path marks it not installed, which greys
                                        // the row in the list.
                                        try {
                                            appInfo.setInstalled(pm.getApplicationInfo(appInfo.getPackageName(), 0) != null);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            appInfo.setInstalled(false);
                                        }
                                        // The data folder is used only with its marker file and a
                                        // folder named after the package; otherwise dataPath stays
                                        // null.
                                        if (dataDir != null && dataDir.exists() && FileUtil.hasFlagFile(dataDir.getAbsolutePath())) {
                                            File packageDataDir = new File(dataDir, appInfo.getPackageName());
                                            if (packageDataDir.isDirectory()) {
                                                appInfo.setDataPath(packageDataDir.getAbsolutePath());
                                            } else {
                                                appInfo.setDataPath(null);
                                            }
                                        }
                                        // Added whether or not a data backup was found.
                                        appInfoList.add(appInfo);
                                    }
                                }
                            }
                        }
                    }
                }
                // Posted even when the backup root is missing, so the listener still gets
                // onLoadEnd and then onNoData.
                handler.obtainMessage(0x110, appInfoList).sendToTarget();
            }
        }.start();
    }

    @Override
    public void onBackup(List<AppInfo> selectedAppInfoList, String desAppPath, String desDataPath, boolean backupData) {
        // onStart is reported before the work is handed off, so the listener sees it before any
        // count update from that work.
        if (dataOperateListener != null) {
            dataOperateListener.onStart(Flags.BACKUP_APP);
        }
        TaskExecutor executor = TaskExecutor.getInstance();
        AppBackupAdapter adapter = new AppBackupAdapter(selectedAppInfoList, desAppPath, desDataPath, backupData);
        adapter.setOnBackupListener(this);
        // The singleton is given the adapter before execute is called; onRestore and
        // onDeleteBackup keep the same order.
        executor.setAdapter(adapter);
        executor.execute();
    }

    @Override
    public void onRestore(Context context, List<AppInfo> selectedAppInfoList, boolean restoreData) {
        if (dataOperateListener != null) {
            dataOperateListener.onStart(Flags.RESTORE_APP);
        }
        TaskExecutor executor = TaskExecutor.getInstance();
        AppRestoreAdapter adapter = new AppRestoreAdapter(context, selectedAppInfoList, restoreData);
        adapter.setOnRestoreListener(this);
        executor.setAdapter(adapter);
        executor.execute();
    }

    @Override
    public void onDeleteBackup(List<AppInfo> selectedAppInfoList) {
        if (dataOperateListener != null) {
            dataOperateListener.onStart(Flags.DELETE_BACKUP);
        }
        BackupDeleteAdapter adapter = new BackupDeleteAdapter(selectedAppInfoList);
        adapter.setOnDeleteListener(this);
        TaskExecutor executor = TaskExecutor.getInstance();
        executor.setAdapter(adapter);
        executor.execute();
    }

    /**
     * Forwards every update, then also sends onEnd once finished equals total. For 3 of 3, the
     * listener gets onCountChange(type, 3, 3) followed by onEnd(type).
     */
    @Override
    public void onCountChange(int type, Integer finishedCount, int totalCount) {
        if (dataOperateListener != null) {
            dataOperateListener.onCountChange(type, finishedCount, totalCount);
        }
        if (dataOperateListener != null && finishedCount == totalCount) {
            dataOperateListener.onEnd(type);
        }
    }

    /**
     * Load callbacks: onLoadStart before the thread starts, onLoadEnd with the finished list, then
     * onNoData if that list is empty.
     */
    public interface OnDataLoadListener {

        public void onLoadStart();

        public void onLoadEnd(List<AppInfo> appInfoList);

        public void onNoData();

    }

    /**
     * onStart receives BACKUP_APP, RESTORE_APP or DELETE_BACKUP from Flags. onCountChange and
     * onEnd carry the type the running adapter reports.
     */
    public interface OnDataOperateListener {

        public void onStart(int type);

        public void onCountChange(int type, Integer finishedCount, int totalCount);

        public void onEnd(int type);

    }

}
