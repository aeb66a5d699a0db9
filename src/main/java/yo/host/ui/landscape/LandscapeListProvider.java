/*
 * Builds the list of landscape items shown to the user from the landscape manager's ids,
 * optionally preceded by a Default entry for the location. applyArgs must run before loadItems,
 * because it sets showDefault and both location ids. Each id is looked up in the global
 * LandscapeInfoCollection and gets a localized title and a thumbnail URL. Thumbnails for
 * non-native landscapes read the cache storage that only the Context constructor sets.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.Strings;
import rs.lib.util.ObjectUtil;
import yo.host.Host;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Provides list of landscapes using parameters
 */
public class LandscapeListProvider extends LandscapeEvents {

    private SkyEraserFiles cacheStorage;
    private boolean showDefault;
    private String locationId;
    private String resolvedLocationId;

    public LandscapeListProvider() {
    }

    public LandscapeListProvider(Context context) {
        this.cacheStorage = new SkyEraserFiles(context);
    }

    /**
     * Applies parameters from input params
     */
    public void applyArgs(LandscapeOrganizerArgs args) {
        this.showDefault = args.showDefaultLandscape;
        this.locationId = args.locationId;
        this.resolvedLocationId = args.resolvedLocationId;
    }

    public List<LandscapeItem> loadItems() {

        ArrayList<String> ids = Host.geti().getModel().getLandscapeManager().getIds();
        List<LandscapeItem> result = new ArrayList<>(ids.size() + 1);

        //add default landscape to list if requested
        if (resolvedLocationId != null && showDefault) {
            LandscapeInfo info;
            //app landscapes

            String landscapeId = Host.geti().getModel().getLandscapeIdForLocation(locationId);
            // Falls back to the village landscape when the location has none assigned, so the
            // assert below holds.
            if (landscapeId == null) landscapeId = "com.yowindow.village";
            ObjectUtil.assertNotNull(landscapeId, "landscapeId can NOT be null");

            info = LandscapeInfoCollection.geti().get(landscapeId);

            // Example: for a landscape whose manifest name is Village, the title becomes the
            // localized Default followed by " (Village)".
            String title = Strings.get("Default");
            
            if (info != null && info.getManifest() != null) {
                title += " (" + Strings.get(info.getManifest().getName()) + ")";
            }

            LandscapeItem item = new LandscapeItem("native", landscapeId);
            item.landscapeInfo = info;
            item.title = title;
            item.isDemo = true;
            
            if (info != null) {
                item.thumbnailUrl = getThumbnailUrl(info);
            }

            result.add(item);
        }

        if (ids != null) {
            for (String id : ids) {
                // Every id is expected to be registered in the collection; the info and its
                // manifest are dereferenced without checks.
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);

                String title = Strings.get(info.getManifest().getName());
                // Demo landscapes get a localized suffix, e.g. "Forest (Demo)".
                if (Host.geti().getModel().getSubscriptionInfo().isDemoLandscape(id)) {
                    title += " (" + Strings.get("Demo") + ")";
                }

                LandscapeItem item = new LandscapeItem("native", info.getId());
                item.landscapeInfo = info;
                item.title = title;
                item.thumbnailUrl = getThumbnailUrl(info);
                result.add(item);
            }
        }

        return result;
    }

    private String getThumbnailUrl(LandscapeInfo landscapeInfo) {

        //determine apps landscapes icon
        if (landscapeInfo.isNative()) {
            return getDefaultThumbnailUrl(landscapeInfo.getId());
        }

        String manifestUrl = landscapeInfo.getId();
        // The cache path is the last path segment of the id plus the .thumb_new2 suffix, e.g. an
        // id ending in /abc gives <dir>/abc.thumb_new2.
        String tempDir = cacheStorage.getDirPath(3);
        String fileName = Uri.parse(manifestUrl).getLastPathSegment();
        File thumbFile = new File(tempDir + File.separator + fileName + ".thumb_new2");
        String thumbUrl = "file://" + thumbFile.getAbsolutePath();

        // Ids starting with http are served remotely, so the thumbnail becomes the id followed by
        // /thumb.jpg, replacing the cached file URL.
        if (manifestUrl.startsWith("http") || manifestUrl.startsWith("https")) {
            thumbUrl = manifestUrl + "/thumb.jpg";
        }

        return thumbUrl;
    }

    /**
     * Returns the asset path of a native landscape's thumbnail.
     *
     * @return Thumbnail filepath
     */
    private static String getDefaultThumbnailUrl(String landscapeId) {

        int index = landscapeId.lastIndexOf(".");
        String id = landscapeId.substring(index + 1, landscapeId.length());

        return "file:///android_asset/landscape/thumb/" + id + ".jpg";
    }

}
