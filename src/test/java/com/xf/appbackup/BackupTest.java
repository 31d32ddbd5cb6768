/*
 * Tests the backup side of MainActivity. It covers which installed apps are listed for each show
 * type, pull-to-refresh, and row selection with its bottom bar. It also covers backing up the APK
 * alone, or with the app's data folder when root is available. Each test seeds packages with
 * install, taps the real views, then checks the list, the on-screen texts and the files written
 * under Flags.BACKUP_DIR. Row counts include one package already present when the activity starts,
 * beyond those installed here.
 */
package com.xf.appbackup;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.util.FileUtil;
import com.xf.appbackup.util.RootUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Set;

public class BackupTest extends AppTestBase {

    @Test
    public void listsAppsByType() throws Exception {
        // 1310720 bytes is 1310720 / 1048576 = 1.25 MiB, which the size column later shows as
        // 1.25M.
        File apk = write(new File(app.getCacheDir(), "my.apk"), new byte[1310720]);
        install("com.example.my", "My App", 0, apk);
        start();

        tap(R.id.showType);
        tapInDialog(R.id.showSystem);
        // Only a user app exists so far, so the system filter yields nothing and a toast reports
        // the empty list.
        waitFor(() -> "没有任何数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());

        // A system package added after start is picked up by the reload that choosing a show type
        // triggers.
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, apk);
        tap(R.id.showType);
        tapInDialog(R.id.showAll);
        // Three rows: the two packages installed here plus the one present from the start.
        waitFor(() -> list.getCount() == 3);
        row("Sys");

        tap(R.id.showType);
        tapInDialog(R.id.showUser);
        // Dropping the system app leaves two rows.
        waitFor(() -> list.getCount() == 2);
        assertEquals("1.25M", text(row("MyApp"), R.id.appSize));
    }

    @Test
    public void refreshReloadsList() throws Exception {
        start();
        install("com.example.my", "MyApp", 0, write(new File(app.getCacheDir(), "my.apk"), new byte[1]));
        SwipeRefreshLayout refreshLayout = activity.findViewById(R.id.refreshLayout);
        // the listener that the pull gesture calls
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private, so access must be opened before reading it.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        waitFor(() -> list.getCount() == 2);
        row("MyApp");
        // The refresh spinner must be stopped once the reload is shown.
        assertFalse(refreshLayout.isRefreshing());

        // a pull while the last one still loads: the list is shown once, not twice
        activity.onRefresh();
        activity.onRefresh();
        // Gives both loads time to complete before the looper runs what they posted.
        Thread.sleep(1000);
        waitFor(() -> !refreshLayout.isRefreshing());
        // Two rows means neither load appended its rows to those of the other.
        assertEquals(2, list.getCount());

        // the screen closes while a load runs: its result arrives at no view
        activity.onRefresh();
        activity.onDestroy();
        Thread.sleep(1000);
        // Running whatever was posted after onDestroy must not throw; nothing is asserted, so the
        // test passes as long as this step does not fail.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectsRowsAndAll() throws Exception {
        install("com.example.my", "MyApp", 0, write(new File(app.getCacheDir(), "my.apk"), new byte[1]));
        start();
        Button finish = activity.findViewById(R.id.finish);
        TextView toggle = activity.findViewById(R.id.toggle);

        row("MyApp").performClick();
        // The finish button text carries the count of selected rows.
        assertEquals("已选择1项", finish.getText().toString());
        // One second of looper time lets the bar's slide animation end before its position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 0 the finish bar is fully in view; with nothing selected it rests 200 down, as
        // checked at the end.
        assertEquals(0f, finish.getTranslationY(), 0);

        tap(R.id.toggle);
        // The toggle selects every row, both of them here, and turns its text to the accent
        // colour; a second tap clears all and turns it white.
        assertEquals("已选择2项", finish.getText().toString());
        assertEquals(Color.parseColor("#FF4081"), toggle.getCurrentTextColor());

        tap(R.id.toggle);
        assertEquals("已选择0项", finish.getText().toString());
        assertEquals(Color.WHITE, toggle.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(200f, finish.getTranslationY(), 0);
    }

    @Test
    public void backsUpApk() throws Exception {
        byte[] content = "apk bytes".getBytes();
        install("com.example.my", "MyApp", 0, write(new File(app.getCacheDir(), "my.apk"), content));
        start();

        row("MyApp").performClick();
        tap(R.id.finish);
        // The delete entry is hidden in backup mode; RestoreTest uses it on backups.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.deleteBackup).getVisibility());
        tapInDialog(R.id.appOnly);
        waitForSnackbar("备份完成!");

        // The folder is named after the app label, not the package name, with the APK under app.
        File appDir = new File(Flags.BACKUP_DIR, "MyApp/app");
        assertArrayEquals(content, Files.readAllBytes(new File(appDir, "MyApp.apk").toPath()));
        // The complete file marks the app folder as finished; restore mode lists only folders that
        // have it.
        assertTrue(new File(appDir, "complete").exists());
        // The choice dialog is closed once the backup ends.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void backsUpWithDataWhenRoot() throws Exception {
        // Real paths under /data/data are written here, so they are removed in finally even when
        // an assert fails.
        File data = new File("/data/data/com.example.data");
        File flat = new File("/data/data/com.example.flat");
        try {
            // This app's folder holds one top-level file and no subfolders.
            write(new File(flat, "p.xml"), "flat".getBytes());
            install("com.example.flat", "FlatApp", 0, write(new File(app.getCacheDir(), "f.apk"), new byte[1]));
            write(new File(data, "files/a.txt"), "kept".getBytes());
            // cache, code_cache and lib are created to check that they are left out of the copy.
            write(new File(data, "cache/c"), new byte[1]);
            write(new File(data, "code_cache/k"), new byte[1]);
            write(new File(data, "lib/l"), new byte[1]);
            install("com.example.data", "DataApp", 0, write(new File(app.getCacheDir(), "d.apk"), new byte[1]));
            start();
            row("DataApp").performClick();
            row("FlatApp").performClick();

            // Without root the data option is shown but disabled.
            RootUtil.root = false;
            tap(R.id.finish);
            assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.appWithData).isEnabled());
            // Closed by hand so the next tap opens a fresh dialog for getLatestDialog to return.
            ShadowDialog.getLatestDialog().dismiss();

            RootUtil.root = true;
            tap(R.id.finish);
            tapInDialog(R.id.appWithData);
            waitForSnackbar("备份完成!");

            File backup = new File(Flags.BACKUP_DIR, "DataApp/data");
            assertTrue(new File(Flags.BACKUP_DIR, "DataApp/app/DataApp.apk").exists());
            assertTrue(new File(backup, "complete").exists());
            assertEquals("kept", new String(Files.readAllBytes(new File(backup, "com.example.data/files/a.txt").toPath())));
            // Of the four subfolders, only files is copied.
            assertArrayEquals(new String[]{"files"}, new File(backup, "com.example.data").list());
            // a folder of plain files only is copied too
            assertTrue(new File(Flags.BACKUP_DIR, "FlatApp/data/com.example.flat/p.xml").exists());
            // the app's own folder is not left open to other apps
            Set<PosixFilePermission> modes = Files.getPosixFilePermissions(new File(data, "files/a.txt").toPath());
            // The check is made on the app's own source file after the copy, not on the backup.
            assertFalse(modes.contains(PosixFilePermission.OTHERS_READ) || modes.contains(PosixFilePermission.OTHERS_WRITE));
        } finally {
            FileUtil.deleteDir(data.getPath());
            FileUtil.deleteDir(flat.getPath());
        }
    }
}
