/*
 * Assembles the landscape organizer's groups off the main thread and publishes them through a
 * LiveData, while keeping every group it built in a name-keyed map. loadGroups fills both the map
 * and the published list. findLandscape searches the map's groups by landscape id.
 * refreshUserLandscapes swaps in fresh user items and restores the selection through
 * findLandscape. Callers are expected to call setArgs and setNearPrompt before loading, because
 * the background tasks read args and post to nearPrompt.
 */
package yo.host.ui.landscape.list;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Engine;
import rs.lib.Platform;
import rs.lib.collection.ListUtils;
import rs.lib.locale.Strings;
import rs.lib.task.BackgroundTask;

import yo.host.ui.landscape.LandscapeCardData;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeListProvider;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.PermissionRequester;
import yo.host.ui.landscape.PhotoLandscapeCardController;
import yo.host.ui.landscape.RecentLandscapeLoader;
import yo.host.ui.landscape.UserLandscapeCardController;
import yo.host.ui.landscape.viewmodel.ExtendedMutableLiveData;
import yo.host.ui.landscape.viewmodel.state.ui.NearPrompt;

public class LandscapeListViewModel {
    private LandscapeOrganizerArgs args;
    private MutableLiveData<NearPrompt> nearPrompt;
    /**
     * Field initializers run in textual order, so this is taken from the engine before the three
     * sources below are built from it.
     */
    private Context context = Engine.getInstance().getContext();
    /**
     * Filled by loadGroups on a background thread, keyed by each group's categoryId ("native",
     * "near", "user", "recent"). A group is registered here even when it is left out of the
     * published list.
     */
    private Map<String, LandscapeCardData> groupsByName = new HashMap<>();
    /**
     * Receives the ordered group list through postValue, so observers get it on the main thread
     * after each loadGroups run.
     */
    private MutableLiveData<List<LandscapeCardData>> groups = new ExtendedMutableLiveData<>();

    private final LandscapeListProvider nativeSource = new LandscapeListProvider(context);
    private final PhotoLandscapeCardController nearbySource = new PhotoLandscapeCardController();
    private final UserLandscapeCardController userSource = new UserLandscapeCardController(context);

    /**
     * Reloads only the user group's items on a background thread and then posts a "user"
     * NearPrompt event. loadGroups must have run first, or the "user" lookup returns null.
     * setNearPrompt must also have been called.
     */
    public void refreshUserLandscapes() {
        new BackgroundTask<Object>() {
            @Override
            protected void doRun() {
                LandscapeCardData userGroup = groupsByName.get("user");

                // The selected item is looked up before the items are replaced, because the old
                // list, and its selection flag, is dropped once loadCards' result is assigned.
                LandscapeItem selectedItem = ListUtils.find(userGroup.items, new ListUtils.ListFinder<LandscapeItem>() {
                    @Override
                    protected boolean matches() {
                        return item.isSelected;
                    }
                });

                userGroup.items = userSource.loadCards();

                // Selection is restored by id through findLandscape, which searches every group in
                // the map; nothing is marked when the id no longer exists anywhere.
                if (selectedItem != null) {
                    LandscapeItem item = findLandscape(selectedItem.landscapeId);
                    if (item != null) {
                        item.isSelected = true;
                    }
                }
                nearPrompt.postValue(new NearPrompt("user", true));
            }
        }.start();
    }

    /**
     * Builds the groups in a fixed order: native, nearby, user, recent. Nearby and recent appear
     * only when they have items. setArgs must be called first, because the nearby step
     * reads its resolved location.
     */
    public void loadGroups() {
        new BackgroundTask<List<LandscapeCardData>>() {
            @Override
            protected void doRun() {
                List<LandscapeCardData> result = new ArrayList<>();

                LandscapeCardData nativeGroup = new LandscapeCardData("native", Strings.get("Live landscapes"));
                groupsByName.put(nativeGroup.categoryId, nativeGroup);
                nativeGroup.items = nativeSource.loadItems();
                result.add(nativeGroup);

                LandscapeCardData nearGroup = new LandscapeCardData("near", Strings.get("Nearby"));
                groupsByName.put(nearGroup.categoryId, nearGroup);
                nearbySource.setLocationInfo(args.resolvedLocationInfo);
                List<LandscapeItem> nearbyItems = nearbySource.loadItems();
                // An empty nearby list leaves the group's items as constructed and keeps the group
                // out of the result.
                if (!nearbyItems.isEmpty()) {
                    nearGroup.items = nearbyItems;
                    result.add(nearGroup);
                }

                LandscapeCardData userGroup = new LandscapeCardData("user", Strings.get("My landscapes"));
                groupsByName.put(userGroup.categoryId, userGroup);
                List<LandscapeItem> userItems = userSource.loadCards();
                userGroup.items = userItems;

                boolean hasStoragePermission = PermissionRequester.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

                // An empty user group is expanded only when the storage prompt is not skipped and
                // the permission is missing. With no permission and no skip the flag is true; with
                // the permission granted it is false. A non-empty group keeps its default.
                if (userItems.isEmpty()) {
                    userGroup.isExpanded = !(Platform.skipStoragePermissionPrompt || hasStoragePermission);
                }

                // without the permission the group is still shown, even when empty
                if (!hasStoragePermission || !userItems.isEmpty()) {
                    // Taken together, the user group is omitted only when it is empty and the
                    // permission is granted.
                    result.add(userGroup);
                }

                LandscapeCardData recentGroup = new LandscapeCardData("recent", Strings.get("Recent"));
                groupsByName.put(recentGroup.categoryId, recentGroup);
                // A fresh loader is created on each run, unlike the three sources held in fields.
                RecentLandscapeLoader recentLandscapeLoader = new RecentLandscapeLoader(context);
                List<LandscapeItem> recentItems = recentLandscapeLoader.loadRecentLandscapes();
                if (!recentItems.isEmpty()) {
                    recentGroup.items = recentItems;
                    result.add(recentGroup);
                }

                groups.postValue(result);
            }
        }.start();
    }

    /**
     * Returns the map itself rather than a copy, so callers see groups that later background runs
     * add or replace.
     */
    public Map<String, LandscapeCardData> getGroupsByName() {
        return groupsByName;
    }

    public LiveData<List<LandscapeCardData>> getGroups() {
        return groups;
    }

    /**
     * Only the native and nearby sources receive the arguments; the user source and the recent
     * loader do not take them.
     */
    public void setArgs(LandscapeOrganizerArgs args) {
        this.args = args;
        nativeSource.applyArgs(this.args);
        nearbySource.applyArgs(this.args);
    }

    @Nullable
    public final LandscapeItem findLandscape(String landscapeId) {
        // The map's values are copied into a list for ListUtils to search. Their order follows
        // HashMap iteration, so if one id sits in several groups, the group found first is not
        // fixed.
        List<LandscapeCardData> groups = new ArrayList<>(getGroupsByName().values());
        LandscapeCardData group = ListUtils.find(groups, new ListUtils.ListFinder<LandscapeCardData>() {
            @Override
            protected boolean matches() {
                return ListUtils.find(item.items, new ListUtils.ListFinder<LandscapeItem>() {
                    @Override
                    protected boolean matches() {
                        return item.landscapeId.equals(landscapeId);
                    }
                }) != null;
            }
        });
        // The winning group is searched a second time to return the matching item itself; null
        // means no group holds the id.
        if (group == null) return null;
        return ListUtils.find(group.items, new ListUtils.ListFinder<LandscapeItem>() {
            @Override
            protected boolean matches() {
                return item.landscapeId.equals(landscapeId);
            }
        });
    }

    public LandscapeCardData getGroupByName(String groupName) {
        return groupsByName.get(groupName);
    }

    public void setNearPrompt(MutableLiveData<NearPrompt> nearPrompt) {
        this.nearPrompt = nearPrompt;
    }
}
