/*
 * Shows a short message to the user, either as a toast on a context or as a snackbar anchored to a
 * view.
 */
package com.xf.appbackup.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

public class ShowMessageUtil {

	public static void showToast(Context context, String content) {
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}

	public static void showSnackbar(View view, String content) {
		Snackbar.make(view, content, Snackbar.LENGTH_SHORT).show();
	}

}
