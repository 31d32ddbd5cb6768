/*
 * Backs up a list of apps as worker tasks, one per list position, handed out by getTask. Each task
 * copies the APK into a per-app folder and, when data backup is on, also copies the app's data
 * directory using root commands, setting flag files around each copy. A finished task raises a
 * shared counter and posts to a Handler, which reports the count and the total to the listener
 * under BACKUP_APP. Each task releases the semaphore it was given as its last step.
 */
package com.xf.appbackup.adapter;

import android.os.Handler;
import android.os.Message;

import com.xf.appbackup.bean.AppInfo;
import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.util.FileUtil;
import com.xf.appbackup.util.RootUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 线程池工作处理类
 */

public class AppBackupAdapter extends ExecutorAdapter {
    private List<AppInfo> appToBackup; /* 所有要备份的应用信息 */
    private String desAppDir;           /* 备份应用目录 */
    private String desDataDir;          /* 备份数据目录 */
    private boolean backupData;         /* 是否备份数据目录 */
    private OnDataStateChangeListener listener;
    /**
     * The count is read when the message is handled, not when it is sent, so a report may already
     * include later completions.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onCountChange(Flags.BACKUP_APP, backedUpCount, appToBackup.size());
            }
        }
    };

    /**
     * Worker threads increment it while holding a lock on this adapter.
     */
    private Integer backedUpCount = 0;

    public void setOnBackupListener(OnDataStateChangeListener listener) {
        this.listener = listener;
    }

    public interface OnDataStateChangeListener {
        void onCountChange(int code, Integer count, int sum);
    }

    /**
     * 构造函数
     * @param appToBackup 需要备份的应用列表
     * @param desAppPath 备份app的目录
     * @param desDataPath 备份data的目录
     * @param backupData 是否要备份数据
     */
    public AppBackupAdapter(List<AppInfo> appToBackup, String desAppPath, String desDataPath, boolean backupData) {
        this.appToBackup = appToBackup;
        desAppDir = desAppPath;
        desDataDir = desDataPath;
        this.backupData = backupData;
    }

    /**
     * 任务总数
     * @return 全部要进行的任务个数
     */
    @Override
    public int getCount() {
        return appToBackup.size();
    }

    /**
     * 回调返回任务队列的每一个任务，复写run实现所有的耗时操作
     * @param position 得到要备份应用在列表的位置，找对要备份的应用
     * @param semaphore 控制线程排队的信号量
     * @return 子线程
     */
    @Override
    public Runnable getTask(final int position, final Semaphore semaphore) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppInfo appInfo = appToBackup.get(position);

                // For an app named Notes, the APK goes to desAppDir/Notes/app/Notes.apk.
                String currentDesDir = desAppDir + "/"
                                            + appInfo.getAppName() + "/app";

                File currentDesDirFile = new File(currentDesDir);

                if (!currentDesDirFile.exists()) {
                    currentDesDirFile.mkdirs();
                }

                // The flag is removed before the copy and created only after the copy returns, so
                // a flag that is present follows a copy that ran to its end.
                FileUtil.operateFlagFile(currentDesDir, Flags.DELETE_FLAG_FILE);
                FileUtil.copyFile(appInfo.getAppSourcePath(),  currentDesDir + "/" + appInfo.getAppName() + ".apk");
                FileUtil.operateFlagFile(currentDesDir, Flags.CREATE_FLAG_FILE);

                if (backupData) {
                    currentDesDir = desDataDir + "/"
                                        + appInfo.getAppName() + "/data";

                    FileUtil.operateFlagFile(currentDesDir, Flags.DELETE_FLAG_FILE);

                    File dataDirFile = new File(currentDesDir);

                    if (!dataDirFile.exists()) {
                        dataDirFile.mkdirs();
                    }

                    RootUtil.execCommand("chmod -R 777 " + shellQuote(appInfo.getDataPath()));

                    FileUtil.copyAll(appInfo.getDataPath(),
                            currentDesDir,
                            "cache",
                            "code_cache",
                            "lib");
                    // Opened above only for the copy: closed to other apps again.
                    RootUtil.execCommand("chmod -R 771 " + shellQuote(appInfo.getDataPath()));

                    FileUtil.operateFlagFile(currentDesDir, Flags.CREATE_FLAG_FILE);
                }

                synchronized (AppBackupAdapter.this) {
                    backedUpCount++;
                }
                // The message only signals a change; the handler reads the current count itself.
                handler.sendEmptyMessage(0x110);

                // Releasing is the final step, after the count has been posted.
                semaphore.release();
            }
        };

        return runnable;
    }

    /**
     * Wraps the argument in single quotes and turns each inner quote into '\'' so the shell reads
     * one literal word. For example, it's becomes 'it'\''s', and null becomes 'null'.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

}
