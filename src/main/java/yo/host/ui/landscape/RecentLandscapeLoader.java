/*
 * Loads landscapes from a cache directory through a LandscapeFileLoader tagged recent and flags
 * every returned item as recent. Only the Context constructor sets the cache storage that loading
 * needs.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.util.List;

import rs.lib.collection.ListUtils;
import yo.lib.skyeraser.core.SkyEraserFiles;

/**
 * Loads recent landscapes
 */
@Deprecated
public class RecentLandscapeLoader extends LandscapeEvents {

    private SkyEraserFiles cacheStorage;
    /**
     * Replaced in the Context constructor by a loader that has cache storage.
     */
    private LandscapeFileLoader fileLoader = new LandscapeFileLoader("recent");

    public RecentLandscapeLoader() {
    }

    public RecentLandscapeLoader(Context context) {
        this.cacheStorage = new SkyEraserFiles(context);
        this.fileLoader = new LandscapeFileLoader("recent", context);
    }

    @WorkerThread
    public List<LandscapeItem> loadRecentLandscapes()
    {
        // The default constructor leaves cacheStorage unset, so this call requires the Context
        // constructor.
        String child = cacheStorage.getDirPath(4);
        File file = new File(child);

        List<LandscapeItem> items = fileLoader.loadFromFile(file);

        // mark loaded items as recent
        ListUtils.forEach(items, new ListUtils.ItemAction<LandscapeItem>() {
            @Override
            public void run()
            {
                getItem().isRecent = true;
            }
        });

        return items;
    }

}
