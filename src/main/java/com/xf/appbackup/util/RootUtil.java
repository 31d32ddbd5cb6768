/*
 * Runs shell commands through su and records whether the app obtained root.
 */
package com.xf.appbackup.util;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class RootUtil {
	
	public static boolean root = false;
	
	/**
	 * Starts su, writes the command and then exit to its input, and waits. Returns true only when
	 * su exits with status 0. Any exception yields false. Synchronized, so commands run one at a
	 * time.
	 */
	public static synchronized boolean execCommand(String cmd) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.write((cmd + "\n").getBytes(Charset.forName("utf-8")));
			os.flush();
			os.write("exit\n".getBytes(Charset.forName("utf-8")));
			os.flush();
			int result = process.waitFor();
			if (result == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public static void requestRoot(Context context) {
		String command = "chmod 777 " + context.getPackageCodePath();
		// root holds the result of this probe and stays false until requestRoot has been called.
		root = RootUtil.execCommand(command);
	}

}
