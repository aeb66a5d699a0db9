/*
 * Turns a location's nearby server photo landscapes into NearLandscapeItem entries with their lock
 * state. setLocationInfo must be called before loadItems, and applyArgs supplies the selected id.
 * loadItems builds the items, indexes them by id in landscapeById, and puts the selected server
 * landscape at the front when the server list lacks it. The first item is always unlocked; the
 * others need a local unlock within the remote-config timeout, and a purchase, an IAB subscription
 * or the debug flag unlocks all of them.
 */
package yo.host.ui.landscape;

import android.support.annotation.WorkerThread;
import android.support.v7.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rs.lib.Debug;
import rs.lib.Flags;
import rs.lib.time.TimeUtil;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.Options;
import yo.host.model.SubscriptionInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

@Deprecated
public class PhotoLandscapeCardController {

    private static final String TAG = "PhotoLandscapeCardController";

    static {
        // Enables vector drawables from resources for AppCompat once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private String selectedLandscapeId;
    private List<NearLandscapeItem> photoItems;
    private HashMap<String,LandscapeItem> landscapeById;
    private LocationInfo locationInfo;

    public PhotoLandscapeCardController() {
    }

    /**
     * Applies parameters from input params
     */
    public void applyArgs(LandscapeOrganizerArgs args) {
        this.selectedLandscapeId = args.selectedLandscapeId;
    }

    private List<NearLandscapeItem> createItems(ServerLocationInfo.LandscapeItem[] landscapeItems) {
        ArrayList<NearLandscapeItem> result = new ArrayList<>();

        // A location without server landscapes yields an empty list.
        if (landscapeItems == null) return result;

        Debug.log(TAG, "init adapter: landscape %d", landscapeItems.length);

        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        SubscriptionInfo subscriptionInfo = Host.geti().getModel().getSubscriptionInfo();
        boolean onIabSubscription = Options.iab.isSubscribed();

        for (int i = 0; i < landscapeItems.length; i++) {
            ServerLocationInfo.LandscapeItem src = landscapeItems[i];
            // The resolved URL serves as both the item id and its landscapeUrl.
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(src.shortId);
            
            NearLandscapeItem dst = new NearLandscapeItem(landscapeId);
            dst.title = src.name;
            dst.landscapeUrl = landscapeId;
            dst.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(src.shortId);

            LandscapeInfo landscapeInfo = landscapeInfoCollection.get(landscapeId);
            // isKnown is set for every server item, whether or not the collection has its info.
            dst.isKnown = true;
            // Index 0 and the unlockAll flag skip the timeout check and unlock the item at once.
            if (i != 0 && !Flags.unlockAll) {
                //is unlocked
                if (landscapeInfo == null || landscapeInfo.getLocalInfo() == null) {
                    // nothing to process
                } else {
                    LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();

                    long landscapeUnlockTimeoutDays = Host.geti().getRemoteConfig().getLong("landscape_unlock_timeout_days");
                    long stamp = TimeUtil.now();
                    long lastTime = localInfo.getUnlockTimestamp();
                    // never unlocked or unlock timeout passed
                    boolean isUnlockExpired = lastTime == 0 || lastTime + landscapeUnlockTimeoutDays * 86400000L < stamp;

                    dst.unlocked = !isUnlockExpired;
                    dst.isNew = localInfo.isNew();
                }
            } else {
                dst.unlocked = true;
            }

            // A purchase overrides every earlier result, including locked items.
            if (subscriptionInfo.isPurchased() || onIabSubscription || HostModel.debugUnlock)
            {
                dst.unlocked = true;
            }

            if (landscapeInfo != null && landscapeInfo.hasManifest()) {
                dst.hasManifest = true;
            }

            result.add(dst);
        }

        return result;
    }

    private NearLandscapeItem createItem(String landscapeId) {
        NearLandscapeItem item = new NearLandscapeItem(landscapeId);
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        // Falls back to the literal "Unknown" when the info or its manifest is missing.
        item.title = landscapeInfo == null || landscapeInfo.getManifest() == null ? "Unknown" : landscapeInfo.getManifest().getName();
        item.hasManifest = landscapeInfo != null && landscapeInfo.getManifest() != null;
        item.isKnown = landscapeInfo != null;
        item.landscapeUrl = landscapeId;
        // The added selected landscape is always unlocked and never new.
        item.unlocked = true;
        item.isNew = false;
        // The thumbnail comes from the short id parsed out of the full landscape URL.
        String shortId = PhotoLandscape.parseShortId(landscapeId);
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId);
        return item;
    }

    @WorkerThread
    public List<LandscapeItem> loadItems() {

        // locationInfo must already be set through setLocationInfo.
        ServerLocationInfo.LandscapeItem[] serverLandscapeItems =
                locationInfo.getServerInfo().getLandscapeItems();

        List<LandscapeItem> result = new ArrayList<LandscapeItem>();

        // initialization process
        photoItems = createItems(serverLandscapeItems);
        // Rebuilt on each call, so the index reflects only the latest server list.
        landscapeById = new HashMap<>();
        for (LandscapeItem landscapeItem : photoItems) {
            landscapeById.put(landscapeItem.landscapeId, landscapeItem);
        }

        if (selectedLandscapeId != null) {
            // Only a selected server landscape missing from the server list is added, at index 0
            // so that it shows first.
            if (LandscapeInfo.isServerLandscape(selectedLandscapeId)) {
                if (!landscapeById.containsKey(selectedLandscapeId)) {
                    NearLandscapeItem item = createItem(selectedLandscapeId);
                    photoItems.add(0, item);
                    landscapeById.put(selectedLandscapeId, item);
                }
            }
        }

        // The result is a new list, while photoItems stays held by the controller.
        result.addAll(photoItems);
        return result;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
}
