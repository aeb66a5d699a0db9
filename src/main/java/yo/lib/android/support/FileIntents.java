package yo.lib.android.support;

import android.content.Intent;

public class FileIntents {
	/**
	 * Asks a file picker for any file; the answer carries the file's URI as data.
	 */
	public static Intent createBrowseIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		// Limits the choice to files that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}
}
