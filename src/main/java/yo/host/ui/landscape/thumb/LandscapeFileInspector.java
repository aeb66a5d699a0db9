/*
 * Classifies a picked file by its display name and content-resolver MIME type as a landscape file,
 * an image, or neither (null).
 */
package yo.host.ui.landscape.thumb;

import android.content.Context;
import android.net.Uri;

import rs.lib.util.FileUtils;

/**
 * Tells a landscape file (.yla) from an image; anything else gives null.
 */
public class LandscapeFileInspector {

    public static FileInfo inspect(Context context, Uri uri) {
        String name = String.valueOf(FileUtils.getName(context, uri)).toLowerCase();
        String type = context.getContentResolver().getType(uri);
        // Checked first, so a .yla file counts as a landscape even when its type is an image; a
        // null name becomes the text null and matches nothing.
        if (name.endsWith(".yla")) return new FileInfo(true);
        if (type != null && type.startsWith("image/") || name.matches(".*\\.(jpe?g|png|webp|gif|bmp)")) return new FileInfo(false);
        return null;
    }

    public static class FileInfo {
        public final boolean isLandscapeFile;

        public FileInfo(boolean isLandscapeFile) {
            this.isLandscapeFile = isLandscapeFile;
        }
    }
}
