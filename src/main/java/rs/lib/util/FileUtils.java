package rs.lib.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	public static void copy(File source, File target) throws IOException {
		// Both streams close even when the copy throws. The target is created or truncated first.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
	}

	/** Copies the rest of the stream; closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// read may return fewer bytes than the 16 KB buffer holds, so only n bytes are written
		// each time.
		byte[] buffer = new byte[16 * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * The file's name: a picker's content URI tells it as its display name, a file URI by its last segment.
	 */
	public static String getName(Context context, Uri uri) {
		// The cursor closes at the end of the block, even when this returns early. A null cursor
		// is allowed.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
		}
		// Used when the resolver gives no row or no name, e.g. for a file URI.
		return uri.getLastPathSegment();
	}
}
