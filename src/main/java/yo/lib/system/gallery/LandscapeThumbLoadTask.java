/*
 * The landscape info, thumb folder and listener must be set before execute. The file name comes
 * from the last path segment of the landscape id, matching SkyEraserFiles.getThumbnailFile.
 */
package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import rs.lib.Debug;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Makes the thumbnail of a local landscape file: execute(path, width, height) scales its photo
 * down into <thumb dir>/<file name>.thumb_new2 and hands the file to the listener on the main thread.
 */
public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
	private LandscapeInfo myLandscapeInfo;
	private OnThumbResultListener myListener;
	private String myThumbDir;

	public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
		myLandscapeInfo = landscapeInfo;
	}

	public void setThumbResultListener(OnThumbResultListener listener) {
		myListener = listener;
	}

	public void setThumbDir(String thumbDir) {
		myThumbDir = thumbDir;
	}

	@Override
	protected File doInBackground(String... params) {
		// params are the source path, then the width and height in pixels as decimal strings.
		File source = new File(params[0]);
		File thumb = new File(myThumbDir, Uri.parse(myLandscapeInfo.getId()).getLastPathSegment() + ".thumb_new2");
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			byte[] photo = LocalLandscapeHelper.readPhoto(source);
			Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			// extractThumbnail scales and center-crops to exactly the given size, and the result
			// is written as JPEG at quality 90.
			ThumbnailUtils.extractThumbnail(bitmap, Integer.parseInt(params[1]), Integer.parseInt(params[2])).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			// A failure is only logged: the file is still returned, possibly empty or partly
			// written.
			Debug.log("LandscapeThumbLoadTask", "thumbnail of %s failed: %s", source, e);
		}
		return thumb;
	}

	@Override
	protected void onPostExecute(File file) {
		myListener.onThumbFileReady(file);
	}

	public interface OnThumbResultListener {
		void onThumbFileReady(File file);
	}
}
