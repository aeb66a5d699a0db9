/*
 * Reads landscape infos from a file, adds the ones not yet known to the global
 * LandscapeInfoCollection, and turns each info into a LandscapeItem tagged with this loader's
 * source. loadFromFile runs these steps in order: load, then registerLandscapes, then
 * toLandscapeItems. Registration always runs on the main thread, so when it is posted from another
 * thread the returned items can exist before the collection holds their infos. Converting needs
 * the cache storage that only the Context constructor sets.
 */
package yo.host.ui.landscape;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Engine;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LocalLandscapeHelper;

/**
 * Loads files, converts, and registers.
 */
@Deprecated
public class LandscapeFileLoader {

    /**
     * Source to tag all the loaded landscapes
     */
    private final String source;

    /**
     * Set only by the Context constructor; toLandscapeItems reads it for every item, so an
     * instance built without a Context cannot convert.
     */
    private SkyEraserFiles cacheStorage;

    public LandscapeFileLoader(String source) {
        this.source = source;
    }

    public LandscapeFileLoader(String source, Context context) {
        this.source = source;
        this.cacheStorage = new SkyEraserFiles(context);
    }

    /**
     * Converts landscape infos into landscape items
     */
    public List<LandscapeItem> toLandscapeItems(List<LandscapeInfo> landscapeInfoList) {
        // The extra slot only pre-sizes the list; the result holds exactly one item per info, in
        // input order.
        List<LandscapeItem> result = new ArrayList<>(landscapeInfoList.size() + 1);

        for (int i = 0; i < landscapeInfoList.size(); i++) {
            LandscapeInfo landscapeInfo = landscapeInfoList.get(i);
            LandscapeItem item = new LandscapeItem(source, landscapeInfo.getId());
            item.landscapeInfo = landscapeInfo;

            File thumbFile = cacheStorage.getThumbnailFile(landscapeInfo);
            String thumbUrl = "file://" + thumbFile.getAbsolutePath();
            item.thumbnailUrl = thumbUrl;
            item.title = landscapeInfo.getManifest().getName();
            result.add(item);
        }

        return result;
    }

    /**
     * Puts to the global landscape collection
     */
    public void registerLandscapes(final List<LandscapeInfo> landscapes) {

        // Wrapped in a Runnable so the same work can either run immediately or be posted to the
        // main handler.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
                for (int i = 0, n = landscapes.size(); i < n; i++) {
                    LandscapeInfo landscapeInfo = landscapes.get(i);
                    LandscapeInfo registeredInfo = collection.get(landscapeInfo.getId());
                    // register only landscapes that are not in the collection yet
                    if (registeredInfo != null) continue;
                    collection.put(landscapeInfo);
                }
            }
        };

        // run on the main thread, post there when called from another thread
        if (isMainThread()) {
            action.run();
        } else {
            // When posted, registration happens later and may finish after loadFromFile has
            // already returned its items.
            Engine.geti().getMainHandler().post(action);
        }
    }

    private static boolean isMainThread() {
        // Compares the engine's main thread with the calling thread by identity.
        return Engine.geti().mainThreadController.getThread() == Thread.currentThread();
    }

    /*
     * Loads file.
     */
    public List<LandscapeItem> loadFromFile(File file) {
        LocalLandscapeHelper localLandscapeHelper = new LocalLandscapeHelper();
        List<LandscapeInfo> landscapes = localLandscapeHelper.load(file);

        // register landscapes to global collection
        registerLandscapes(landscapes);

        // convert to landscape items
        return toLandscapeItems(landscapes);
    }
}
