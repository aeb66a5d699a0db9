package yo.lib.skyeraser.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import rs.lib.locale.Strings;
import yo.lib.Storage;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Where landscape files live, by kind: 1 the user landscapes (on the shared storage, so they
 * survive the app), 3 thumbnails (the landscape file name + ".thumb_new2"), 4 recent landscapes.
 */
public class SkyEraserFiles {
	private final Context myContext;

	public SkyEraserFiles(Context context) {
		myContext = context;
	}

	public String getDirPath(int kind) {
		// Kind 1 is the shared public folder; kind 3 is "thumbs" under the app files dir; any
		// other kind falls to "recent".
		File dir = kind == 1 ? new File(Storage.getPublicDirPath(Strings.APP_NAME)) : new File(myContext.getFilesDir(), kind == 3 ? "thumbs" : "recent");
		// The folder is made on every call so callers can write into it at once.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public File getFile(String name, int kind) {
		// For example, getFile("landscape_5", 1) gives <user folder>/landscape_5.yla.
		return new File(getDirPath(kind), name + ".yla");
	}

	public File getThumbnailFile(LandscapeInfo landscapeInfo) {
		return new File(getDirPath(3), Uri.parse(landscapeInfo.getId()).getLastPathSegment() + ".thumb_new2");
	}
}
