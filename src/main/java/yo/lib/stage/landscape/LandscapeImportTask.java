/*
 * doRun copies the file and reads its manifest, keeping both in fields. doFinish then registers
 * the landscape only when no error was set.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import rs.lib.Engine;
import rs.lib.task.BackgroundTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.FileUtils;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.system.gallery.LocalLandscapeHelper;

/**
 * Copies a landscape file (.yla) into the user landscapes folder and registers it; the result is
 * the new landscape's id, its "file://" URL.
 */
public class LandscapeImportTask extends BackgroundTask<Uri> {
	private final Uri mySource;
	private LandscapeManifest myManifest;

	public LandscapeImportTask(Uri source) {
		mySource = source;
	}

	@Override
	protected void doRun() {
		Context context = Engine.getInstance().getContext();
		File dir = new File(new SkyEraserFiles(context).getDirPath(1));
		String name = FileUtils.getName(context, mySource);
		File target = new File(dir, name);
		// A name already taken gets the current time in ms as a prefix, so "a.yla" becomes
		// "<ms>_a.yla" and the existing file is not overwritten.
		if (target.exists()) target = new File(dir, System.currentTimeMillis() + "_" + name);
		try (InputStream in = context.getContentResolver().openInputStream(mySource); FileOutputStream out = new FileOutputStream(target)) {
			FileUtils.copy(in, out);
			myManifest = LocalLandscapeHelper.readManifest(target);
		} catch (Exception e) {
			target.delete();
			throw new RuntimeException(e);
		}
		setResult(Uri.fromFile(target));
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (getError() != null) return;
		LandscapeInfo info = new LandscapeInfo(getResult());
		info.setManifest(myManifest);
		LandscapeInfoCollection.geti().put(info);
	}

	public Uri getResultUri() {
		return getResult();
	}
}
