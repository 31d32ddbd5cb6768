/*
 * Base for Robolectric tests that drive MainActivity through its own views. Each test gets an
 * emptied backup folder and may seed fake packages with install and write. It then calls start,
 * which grants storage permission, builds the activity and waits until its list is filled. Taps go
 * through tap, tapInDialog and row. Waits go through waitFor, which alternates running queued
 * main-thread work with short sleeps so background loads can post their results.
 */
package com.xf.appbackup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.util.FileUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Starts MainActivity as a user would, with helpers to tap it and wait for its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity activity;
    protected ListView list;

    @Before
    public void useBackupFolder() {
        // Flags.BACKUP_DIR is fixed on first load, while Robolectric gives each test a new
        // external storage folder: keep storage (and so FileProvider's root) where it points.
        ShadowEnvironment.setExternalStorageDirectory(new File(Flags.BACKUP_DIR).getParentFile().toPath());
        // Removing earlier backups keeps the counts and folder contents of one test out of the
        // next.
        FileUtil.deleteDir(Flags.BACKUP_DIR);
    }

    protected void start() throws Exception {
        // Granted before the activity is built so it finds the permission already held; StartTest
        // builds the activity without this grant to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.appList);
        // A count above zero means the first load has reached the adapter.
        waitFor(() -> list.getCount() > 0);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause gives worker threads time to post their work; idle alone only runs what is
            // already queued.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Checks once more after the deadline so a late success still passes, and a failure
        // reports timed out.
        assertTrue("timed out", condition.call());
    }

    protected static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    protected void install(String packageName, String label, int flags, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Used as the shown name, so row(label) finds the app by it, and backup folders are named
        // after it as well.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // The APK file must exist because the tests read size and backup content from it; for
        // example, 1310720 bytes lists as 1.25M.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected View row(String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each call builds a new row view from the adapter, with no view to reuse, and matches
            // the name text exactly.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.appName))) {
                return row;
            }
        }
        // Fails the test outright when no row carries that exact name.
        throw new AssertionError("no row " + name);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps an entry of the dialog shown last (bottom or show-type dialog). */
    protected void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    protected void waitForSnackbar(String text) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The text view is absent until a snackbar is shown, hence the null check before reading
        // it.
        waitFor(() -> decor.findViewById(R.id.snackbar_text) != null
                && text.equals(text(decor, R.id.snackbar_text)));
    }
}
