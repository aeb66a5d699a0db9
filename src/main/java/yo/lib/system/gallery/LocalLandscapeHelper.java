/*
 * Each read opens the zip, copies one named entry fully into memory and closes it. write builds a
 * new zip with both entries, replacing any file at that path.
 */
package yo.lib.system.gallery;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.Debug;
import rs.lib.util.FileUtils;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * Reads and writes landscape files (.yla): a zip of manifest.json ({"name": ...}) and photo.jpg.
 */
public class LocalLandscapeHelper {
	private static final String MANIFEST = "manifest.json";
	private static final String PHOTO = "photo.jpg";

	/**
	 * The landscapes of the .yla files in a folder, with their manifests; unreadable files are left out.
	 */
	public List<LandscapeInfo> load(File dir) {
		List<LandscapeInfo> result = new ArrayList<>();
		// listFiles gives null for a missing folder or a non-folder, which yields an empty list.
		File[] files = dir.listFiles();
		if (files == null) return result;
		for (File file : files) {
			if (!file.getName().endsWith(".yla")) continue;
			try {
				LandscapeInfo info = new LandscapeInfo(Uri.fromFile(file));
				info.setManifest(readManifest(file));
				result.add(info);
			} catch (IOException | JSONException e) {
				Debug.log("LocalLandscapeHelper", "load: %s skipped, %s", file, e);
			}
		}
		return result;
	}

	public static LandscapeManifest readManifest(File file) throws IOException, JSONException {
		// The manifest is decoded as UTF-8 and must hold a "name" string, or a JSONException is
		// thrown.
		return new LandscapeManifest(new JSONObject(new String(readEntry(file, MANIFEST), "UTF-8")).getString("name"));
	}

	/**
	 * The photo of a landscape file, as bytes.
	 */
	public static byte[] readPhoto(File file) throws IOException {
		return readEntry(file, PHOTO);
	}

	private static byte[] readEntry(File file, String name) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileUtils.copy(zip.getInputStream(zip.getEntry(name)), bytes);
			return bytes.toByteArray();
		}
	}

	public static void write(File file, String name, byte[] photo) throws IOException, JSONException {
		// putNextEntry closes the manifest entry before the photo starts, and closing the stream
		// writes the zip directory, so the file is complete only after the block ends.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(MANIFEST));
			zip.write(new JSONObject().put("name", name).toString().getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry(PHOTO));
			zip.write(photo);
			zip.closeEntry();
		}
	}
}
