/*
 * Restores backed-up apps as worker tasks, one per list position, using the same counter, Handler
 * and semaphore pattern as the backup tasks but reporting under RESTORE_APP. When data restore is
 * on and a data path is stored, the APK is reinstalled with a root pm install. Only if that
 * install succeeds is the saved data copied into /data/data, handed to the app's uid, and its mode
 * set back. Otherwise the APK is installed through root when available, or given to the system
 * package installer through a FileProvider URI.
 */
package com.xf.appbackup.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.xf.appbackup.bean.AppInfo;
import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.util.FileUtil;
import com.xf.appbackup.util.RootUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AppRestoreAdapter extends ExecutorAdapter {
    private List<AppInfo> appToRestore;
    private boolean restoreData;
    private Context context;
    /**
     * Reports restoredCount as read at handling time, with the list size as the total.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onCountChange(Flags.RESTORE_APP, restoredCount, appToRestore.size());
            }
        }
    };
    private AppBackupAdapter.OnDataStateChangeListener listener;

    private Integer restoredCount = 0;

    public AppRestoreAdapter(Context context, List<AppInfo> appToInstall, boolean restoreData) {
        this.appToRestore = appToInstall;
        this.context = context;
        this.restoreData = restoreData;
    }

    public void setOnRestoreListener(AppBackupAdapter.OnDataStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return appToRestore.size();
    }

    @Override
    public Runnable getTask(final int position, final Semaphore semaphore) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppInfo appInfo = appToRestore.get(position);

                if (restoreData && appInfo.getDataPath() != null) {
                    // pm install -r reinstalls over an existing package. A failed install skips
                    // the data steps, but the task still counts as done.
                    if (RootUtil.execCommand("pm install -r " + shellQuote(appInfo.getAppSourcePath()))) {
                        // Opens the package folder so copyDir can write into it.
                        RootUtil.execCommand("chmod -R 777 " + shellQuote("/data/data/" + appInfo.getPackageName()));

                        FileUtil.copyDir(appInfo.getDataPath(), "/data/data");

                        // The copied files belong to this app: hand them to the restored app, then
                        // close the folder to others again.
                        try {
                            // The uid comes from the package just installed. If the package cannot
                            // be found, the chown is skipped but the mode is still reset.
                            int uid = context.getPackageManager().getApplicationInfo(appInfo.getPackageName(), 0).uid;
                            RootUtil.execCommand("chown -R " + uid + ":" + uid + " " + shellQuote("/data/data/" + appInfo.getPackageName()));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        RootUtil.execCommand("chmod -R 771 " + shellQuote("/data/data/" + appInfo.getPackageName()));
                    }
                } else {
                    // The install result is not checked here, and the counter below advances
                    // either way.
                    if (RootUtil.root) {
                        RootUtil.execCommand("pm install -r " + shellQuote(appInfo.getAppSourcePath()));
                    } else {
                        installByPackageInstaller(appInfo.getAppSourcePath());
                    }
                }

                synchronized (AppRestoreAdapter.this) {
                    restoredCount++;
                }
                handler.sendEmptyMessage(0x110);

                semaphore.release();
            }
        };

        return runnable;
    }

    /**
     * Starts the system installer for the APK and does nothing if the file is absent. The
     * authority must match a FileProvider declared for the app, and the read grant lets the
     * installer open the content URI.
     */
    private void installByPackageInstaller(final String appSourcePath) {
        File srcApp = new File(appSourcePath);
        if (srcApp != null && srcApp.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = FileProvider.getUriForFile(context, "com.xf.appbackup.fileprovider", srcApp);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            context.startActivity(intent);
        }
    }

    /**
     * Runs the same root install as the inline command and returns whether it succeeded.
     */
    public boolean installByRoot(String appSourcePath) {
        return RootUtil.execCommand("pm install -r " + shellQuote(appSourcePath));
    }

    /**
     * Uses the same quoting as the backup adapter: single quotes, with each inner quote turned
     * into '\''.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }
}
