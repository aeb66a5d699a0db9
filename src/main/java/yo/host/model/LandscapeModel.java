package yo.host.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import yo.lib.landscape.LandscapeIds;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The landscapes of the app: the built-in ones (their thumbnails are assets), and the paths of the
 * landscape files.
 */
public class LandscapeModel {
	public ArrayList<String> getIds() {
		return LandscapeIds.BUILT_IN;
	}

	/**
	 * Landscape files moved from old to new paths ("file://" URLs): their landscapes take the new ids.
	 */
	public void applyMigratedFiles(Map<String, String> migratedFiles) {
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		for (Map.Entry<String, String> entry : migratedFiles.entrySet()) {
			LandscapeInfo old = collection.get(entry.getKey());
			LandscapeInfo info = new LandscapeInfo(Uri.parse(entry.getValue()));
			if (old != null) {
				info.setManifest(old.getManifest());
				info.setLocalInfo(old.getLocalInfo());
				collection.remove(old.getId());
			}
			collection.put(info);
		}
		collection.dispatchLocalInfoChange();
	}
}
