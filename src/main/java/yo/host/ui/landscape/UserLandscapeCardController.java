/*
 * Produces the list of user landscape items for the card list, first running any pending migration
 * of old landscape files. Loading reads an info file through LandscapeFileLoader and flags every
 * item as hidden and recent. Only the Context constructor sets the context and SkyEraserFiles that
 * loadCards uses.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.util.List;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.collection.ListUtils;
import yo.host.Host;
import yo.host.model.LandscapeModel;
import yo.lib.skyeraser.core.SkyEraserFiles;

/**
 * Loads the user's landscape card items.
 */
@Deprecated
public class UserLandscapeCardController extends LandscapeEvents {
    private LandscapeFileLoader userLandscapes = new LandscapeFileLoader("user");
    private SkyEraserFiles eraser;
    private Context context;
    /**
     * Engine handler used to hand migration results to the landscape model on the handler's thread
     * rather than on the worker thread running loadCards.
     */
    private Handler handler = Engine.getInstance().getHandler();

    public UserLandscapeCardController() {
    }

    public UserLandscapeCardController(Context context) {
        this.context = context;
        eraser = new SkyEraserFiles(context);
        userLandscapes = new LandscapeFileLoader("user", context);
    }

    /**
     * Loads the user landscape items synchronously, migrating old landscape files first when there are any.
     */
    @WorkerThread
    public List<LandscapeItem> loadCards() {
        LandscapeMigrationHelper migrationHelper = new LandscapeMigrationHelper();
        if (migrationHelper.hasFilesToMigrate()) {
            boolean ok = migrationHelper.migrate(context);
            Debug.log("UserLandscapeCardController", "loadInfoAndViewItems: finished ok=%b", ok);
            final LandscapeModel model = Host.getInstance().getModel().getLandscapeModel();
            final Map<String, String> migratedFiles = migrationHelper.getMigratedFiles();
            // The model is updated through the handler and only when the migration produced at
            // least one mapping; the load below does not wait for that update.
            if (!migratedFiles.isEmpty()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        model.applyMigratedFiles(migratedFiles);
                    }
                });
            }
        }

        // Items come from the file at the path eraser.getDirPath(1) gives, and every loaded item
        // is flagged hidden and recent before the list is returned.
        String infoPath = eraser.getDirPath(1);
        File infoFile = new File(infoPath);
        List<LandscapeItem> items = userLandscapes.loadFromFile(infoFile);
        ListUtils.forEach(items, new ListUtils.ItemAction<LandscapeItem>() {
            @Override
            public void run() {
                item.isHidden = true;
                item.isRecent = true;
            }
        });
        return items;
    }
}
