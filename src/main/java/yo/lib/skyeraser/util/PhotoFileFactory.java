package yo.lib.skyeraser.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Makes empty photo files in the app's photo folder, which the FileProvider shares.
 */
public class PhotoFileFactory {
	public static File create(Context context, String name, String ext) {
		File dir = new File(context.getFilesDir(), "photos");
		dir.mkdirs();
		File file = new File(dir, name + ext);
		try {
			// An existing file is kept and returned as is. Only an IOException gives null.
			file.createNewFile();
			return file;
		} catch (IOException e) {
			return null;
		}
	}
}
