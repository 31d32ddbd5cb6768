/*
 * Tests restore mode: the list of finished backups, restoring an APK with or without root,
 * restoring data into the app's folder, deleting backups, and the toast from the install receiver.
 * The backup helper writes folders in the layout the backup job leaves. startRestoreMode switches
 * the title to restore and waits for the backup list to load. The APK in every backup is this test
 * app's own, so its package is the one whose install state and data folder are checked.
 */
package com.xf.appbackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.receiver.AppInstallReceiver;
import com.xf.appbackup.util.FileUtil;
import com.xf.appbackup.util.RootUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

public class RestoreTest extends AppTestBase {

    /** Lays out a backup as the backup job writes it; the APK is this app's own, a real one. */
    private void backup(String name, boolean complete, String data) throws Exception {
        File appDir = new File(Flags.BACKUP_DIR, name + "/app");
        // Copying the running app's real package file gives the restore an APK it can handle, and
        // ties each backup to that package.
        write(new File(appDir, name + ".apk"), Files.readAllBytes(new File(app.getPackageCodePath()).toPath()));
        if (complete) {
            // Without this flag the backup counts as unfinished and is not listed, as with Broken
            // below.
            FileUtil.operateFlagFile(appDir.getPath(), Flags.CREATE_FLAG_FILE);
        }
        if (data != null) {
            File dataDir = new File(Flags.BACKUP_DIR, name + "/data");
            write(new File(dataDir, app.getPackageName() + "/files/a.txt"), data.getBytes());
            // The data folder always gets its flag when data is given; only the app folder's flag
            // is optional here.
            FileUtil.operateFlagFile(dataDir.getPath(), Flags.CREATE_FLAG_FILE);
        }
    }

    private boolean refreshing() {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout)).isRefreshing();
    }

    private void startRestoreMode(int backups) throws Exception {
        start();
        tap(R.id.titleSwitcher);
        // With one backup, the app list already has one row before the switch, so the count alone
        // could pass too early.
        waitFor(() -> !refreshing() && list.getCount() == backups);
    }

    @Test
    public void listsCompleteBackups() throws Exception {
        for (String name : new String[]{"Calc", "MyApp", "Notes", "Maps", "Mail", "Clock"}) {
            // Names starting with M get data, so MyApp, Maps and Mail have a data backup, and
            // Calc, Notes and Clock do not.
            backup(name, true, name.startsWith("M") ? "d" : null);
        }
        // Broken has data and a data flag but no app flag, and is still left out: 6 of the 7
        // folders are listed.
        backup("Broken", false, "d");
        startRestoreMode(6);
        ViewFlipper title = activity.findViewById(R.id.titleSwitcher);
        assertEquals("还原", ((TextView) title.getCurrentView()).getText().toString());
        // The no-data marker is hidden for a backup with data and shown for one without.
        assertEquals(View.INVISIBLE, row("MyApp").findViewById(R.id.noData).getVisibility());
        assertEquals(View.VISIBLE, row("Calc").findViewById(R.id.noData).getVisibility());
        // The name is black while the backed-up package is installed.
        assertEquals(0xff000000, ((TextView) row("Calc").findViewById(R.id.appName)).getCurrentTextColor());

        // Once the package is removed, the same backup's name turns grey after a reload.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        activity.onRefresh();
        waitFor(() -> !refreshing());
        assertEquals(0xffcccccc, ((TextView) row("Calc").findViewById(R.id.appName)).getCurrentTextColor());
    }

    @Test
    public void restoresApks() throws Exception {
        backup("MyApp", true, null);
        startRestoreMode(1);
        row("MyApp").performClick();

        tap(R.id.finish);
        tapInDialog(R.id.appOnly);
        waitForSnackbar("还原完成!");
        // The first restore ends with its snackbar and no activity start; the installer screen
        // appears only once root is switched off below.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        RootUtil.root = false;
        tap(R.id.finish);
        tapInDialog(R.id.appOnly);
        // Without root, the restore hands the APK to the system installer through an intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The FileProvider path backup maps to the backup folder, which is why AppTestBase keeps
        // external storage at that folder's parent.
        assertEquals(Uri.parse("content://com.xf.appbackup.fileprovider/backup/MyApp/app/MyApp.apk"), intent.getData());
    }

    @Test
    public void restoresWithDataAsRoot() throws Exception {
        backup("MyApp", true, "restored");
        // This is the real data folder of this app's package; the restore writes it and finally
        // removes it.
        File data = new File("/data/data/" + app.getPackageName());
        try {
            startRestoreMode(1);
            row("MyApp").performClick();
            tap(R.id.finish);
            tapInDialog(R.id.appWithData);
            waitForSnackbar("还原完成!");
            Path restored = new File(data, "files/a.txt").toPath();
            assertEquals("restored", new String(Files.readAllBytes(restored)));
            // handed to the restored app, and closed to others
            assertEquals(app.getApplicationInfo().uid, Files.getAttribute(restored, "unix:uid"));
            Set<PosixFilePermission> modes = Files.getPosixFilePermissions(restored);
            assertFalse(modes.contains(PosixFilePermission.OTHERS_READ) || modes.contains(PosixFilePermission.OTHERS_WRITE));
        } finally {
            FileUtil.deleteDir(data.getPath());
        }
    }

    @Test
    public void deletesBackups() throws Exception {
        backup("MyApp", true, "d");
        backup("Calc", true, null);
        startRestoreMode(2);
        row("MyApp").performClick();
        tap(R.id.finish);
        tapInDialog(R.id.deleteBackup);
        waitForSnackbar("删除完成!");
        // The list reloads after the delete, and only Calc remains.
        waitFor(() -> !refreshing() && list.getCount() == 1);
        row("Calc");
        // The whole backup folder, with both its app and data parts, is removed.
        assertFalse(new File(Flags.BACKUP_DIR, "MyApp").exists());
    }

    @Test
    public void toastsWhenAppInstalled() {
        // The label given here is what the toast shows.
        install("com.example.my", "MyApp", 0, new File(app.getPackageCodePath()));
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.my"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The manifest declares the receiver for package-added broadcasts.
        assertEquals(AppInstallReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // Robolectric drops the receiver's data scheme, so the broadcast is sent to it by name
        app.sendBroadcast(intent.setClassName(app, AppInstallReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast joins the installed app's label with a fixed suffix.
        assertEquals("MyApp已安装", ShadowToast.getTextOfLatestToast());

        // a package that is gone again by then: no toast, and no crash
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gone"))
                .setClassName(app, AppInstallReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at one, from the first broadcast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
