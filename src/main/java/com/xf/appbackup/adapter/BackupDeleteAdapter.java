/*
 * Deletes stored backups as worker tasks, one per app in the list. Each task removes both flag
 * files and then the app's folder under Flags.BACKUP_DIR. A completed deletion raises a locked
 * counter and posts to a Handler that reports the count and the total under DELETE_BACKUP, and
 * each task releases its semaphore last.
 */
package com.xf.appbackup.adapter;

import android.os.Handler;
import android.os.Message;

import com.xf.appbackup.bean.AppInfo;
import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.util.FileUtil;

import java.util.List;
import java.util.concurrent.Semaphore;

public class BackupDeleteAdapter extends ExecutorAdapter {
    private List<AppInfo> appToDelete;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onCountChange(Flags.DELETE_BACKUP, deletedCount, appToDelete.size());
            }
        }
    };

    private AppBackupAdapter.OnDataStateChangeListener listener;

    private Integer deletedCount = 0;

    public BackupDeleteAdapter(List<AppInfo> appInfoListToDelete) {
        this.appToDelete = appInfoListToDelete;
    }

    public void setOnDeleteListener(AppBackupAdapter.OnDataStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return appToDelete.size();
    }

    @Override
    public Runnable getTask(final int position, final Semaphore semaphore) {
        return new Runnable() {
            @Override
            public void run() {
                AppInfo appInfo = appToDelete.get(position);
                // For an app named Notes this is BACKUP_DIR/Notes, which holds the app and data
                // subfolders.
                String dirPath = Flags.BACKUP_DIR + "/" + appInfo.getAppName();

                // Both flag files are cleared before the folder is deleted, so a partly deleted
                // backup carries no flag.
                FileUtil.operateFlagFile(dirPath + "/app", Flags.DELETE_FLAG_FILE);
                FileUtil.operateFlagFile(dirPath + "/data", Flags.DELETE_FLAG_FILE);
                FileUtil.deleteDir(dirPath);

                synchronized (BackupDeleteAdapter.this) {
                    deletedCount++;
                }
                handler.sendEmptyMessage(0x110);

                semaphore.release();
            }
        };
    }

}
