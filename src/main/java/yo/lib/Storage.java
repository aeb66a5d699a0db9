/*
 * Gives the absolute path of a named folder in external storage; nothing is created.
 */
package yo.lib;

import android.os.Environment;

import java.io.File;

/**
 * Folders on the shared storage.
 */
public class Storage {
	public static String getPublicDirPath(String dirName) {
		return new File(Environment.getExternalStorageDirectory(), dirName).getAbsolutePath();
	}
}
