/*
 * Checks start-up: the custom action bar title begins in backup mode with installed user apps
 * listed, and a refused storage permission ends the activity with a toast.
 */
package com.xf.appbackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class StartTest extends AppTestBase {

    @Test
    public void startsWithActionBarAndUserApps() throws Exception {
        install("com.example.my", "MyApp", 0, write(new File(app.getCacheDir(), "my.apk"), new byte[1]));
        start();
        ViewFlipper title = activity.getSupportActionBar().getCustomView().findViewById(R.id.titleSwitcher);
        assertEquals("备份", ((TextView) title.getCurrentView()).getText().toString());
        row("MyApp");
    }

    @Test
    public void finishesWhenStorageRefused() {
        // Built directly rather than through start, so the storage permission is not granted and
        // the activity must ask for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 is passed to the result callback with a denial for the one permission
        // asked.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有存储权限无法正常运行!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
