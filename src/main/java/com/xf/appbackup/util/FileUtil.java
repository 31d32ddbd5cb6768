package com.xf.appbackup.util;

import com.xf.appbackup.bean.Flags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * Copies one file in 1 MB chunks; IO errors are printed and not reported to the caller.
	 */
	public static void copyFile(String oldPath, String newPath) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(oldPath);
			fos = new FileOutputStream(newPath);
			byte[] buff = new byte[1024 * 1024];
			int length;
			while ((length = fis.read(buff)) != -1) {
				fos.write(buff, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					// The output is closed first; if that close throws, the input stream stays
					// open.
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * <p>copy the children of a dir into desDir/&lt;name of srcDir&gt;, skipping children whose name contains an exclude string</p>
	 * @param srcDir source path of the file or dir
	 * @param desDir destination path of the file or dir
	 * @param excludeDirs strings to ignore; a child is skipped if its lower-cased name contains one of them. if empty, srcDir is copied as a whole
	 */
	public static void copyAll(String srcDir, String desDir, String... excludeDirs) {
		if(excludeDirs == null || excludeDirs.length == 0) {
			copyDir(srcDir, desDir);
		} else {
			File srcRootDir = new File(srcDir);
			if (srcRootDir != null && srcRootDir.exists()) {
				File[] files = srcRootDir.listFiles();
				if (files != null && files.length > 0) {
					// Made first, since a plain-file child is copied into it without creating it.
					new File(desDir + "/" + srcRootDir.getName()).mkdirs();
					for (File file : files) {
						// Only direct children are filtered; deeper entries are copied whatever
						// their names.
						if (!contain(file.getName(), excludeDirs)) {
							// Each kept child lands under desDir/<srcDir name>, e.g. src/a goes to
							// des/src/a.
							copyDir(file.getAbsolutePath(), desDir + "/" + srcRootDir.getName());
						}
					}
				}
			}
		}
	}
	
	public static boolean contain(String name, String... excludes) {
		for(int i=excludes.length-1;i>=0;i--) {
			// Only the name is lower-cased, so exclude strings must be given in lower case to
			// match.
			if(name.toLowerCase().contains(excludes[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recreates srcRootDir itself under desRootDir, so a directory d becomes desRootDir/d.
	 */
	public static void copyDir(String srcRootDir, String desRootDir) {
		File srcRootDirFile = new File(srcRootDir);
		if (srcRootDirFile != null && srcRootDirFile.exists()) {
			if (srcRootDirFile.isFile()) {
				copyFile(srcRootDir, desRootDir + "/" + srcRootDirFile.getName());
			} else {
				File desRootDirFile = new File(desRootDir + "/" + srcRootDirFile.getName());
				if (!desRootDirFile.exists()) {
					// mkdirs also creates missing parents of the destination.
					desRootDirFile.mkdirs();
				}
				File[] files = srcRootDirFile.listFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						copyDir(files[i].getAbsolutePath(), desRootDirFile.getAbsolutePath());
					}
				}
			}
		}
	}
	
	public static void deleteDir(String srcPath) {
		File srcFile = new File(srcPath);
		if(srcFile != null && srcFile.exists()) {
			if(srcFile.isFile()) {
				srcFile.delete();
			} else {
				File[] files = srcFile.listFiles();
				if(files != null) {
					for(int i=files.length-1;i>=0;i--) {
						deleteDir(files[i].getAbsolutePath());
					}
				}
				// A directory can only be deleted once emptied, so its children are removed first.
				srcFile.delete();
			}
		}
	}
	
	/** CREATE_FLAG_FILE creates the flag file, DELETE_FLAG_FILE deletes it */
	public static void operateFlagFile(String parent, int action) {
		File flagFile = new File(parent + "/" + Flags.FLAGFILE_NAME);
		try {
			// Creating is skipped when the flag file already exists, and deleting when it is
			// absent.
			if(flagFile != null && action == Flags.CREATE_FLAG_FILE && !flagFile.exists()) {
				flagFile.createNewFile();
			} else if(flagFile != null && action == Flags.DELETE_FLAG_FILE && flagFile.exists()) {
				flagFile.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A backup directory counts as complete only while its flag file exists.
	 */
	public static boolean hasFlagFile(String parent) {
		return new File(parent + "/" + Flags.FLAGFILE_NAME).exists();
	}
}
