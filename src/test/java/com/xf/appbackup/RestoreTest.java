package com.xf.appbackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.receiver.AppInstallReceiver;
import com.xf.appbackup.util.FileUtil;
import com.xf.appbackup.util.RootUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class RestoreTest extends AppTestBase {

    /** Lays out a backup as the backup job writes it; the APK is this app's own, a real one. */
    private File backup(String name, boolean complete, String data) throws Exception {
        File appDir = new File(Flags.BACKUP_DIR, name + "/app");
        write(new File(appDir, name + ".apk"), Files.readAllBytes(new File(app.getPackageCodePath()).toPath()));
        if (complete) {
            FileUtil.operateFlagFile(appDir.getPath(), Flags.CREATE_FLAG_FILE);
        }
        if (data != null) {
            File dataDir = new File(Flags.BACKUP_DIR, name + "/data");
            write(new File(dataDir, app.getPackageName() + "/files/a.txt"), data.getBytes());
            FileUtil.operateFlagFile(dataDir.getPath(), Flags.CREATE_FLAG_FILE);
        }
        return appDir;
    }

    private boolean refreshing() {
        return ((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout)).isRefreshing();
    }

    @Test
    public void listsCompleteBackups() throws Exception {
        for (String name : new String[]{"Calc", "MyApp", "Notes", "Maps", "Mail", "Clock"}) {
            backup(name, true, name.startsWith("M") ? "d" : null);
        }
        backup("Broken", false, "d");
        start();
        tap(R.id.titleSwitcher);
        waitFor(() -> !refreshing() && list.getCount() == 6);
        assertEquals(View.INVISIBLE, row("MyApp").findViewById(R.id.noData).getVisibility());
        assertEquals(View.VISIBLE, row("Calc").findViewById(R.id.noData).getVisibility());
        assertEquals(0xff000000, ((TextView) row("Calc").findViewById(R.id.appName)).getCurrentTextColor());

        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        activity.onRefresh();
        waitFor(() -> !refreshing());
        assertEquals(0xffcccccc, ((TextView) row("Calc").findViewById(R.id.appName)).getCurrentTextColor());
    }
}
