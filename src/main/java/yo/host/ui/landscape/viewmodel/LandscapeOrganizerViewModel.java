/*
 * Runs a screen where the user picks, unlocks, imports, restores and manages landscapes, and
 * reports every outcome to the view through LiveData fields. The constructor wires the repository
 * and controllers to these fields, and start must run next because most methods read params and
 * options, which only start sets. Loading runs from reloadLandscapes or startReload through
 * repository.loadGroups to groupsObserver and onItemsLoaded, which marks the selection and posts a
 * scroll target. Clicks, imports and unlocks all end in selectLandscape, which may hold the work
 * in pendingAction behind the scope dialog before emitting an OpenRequest. Observers added with
 * observeForever are removed in onCleared.
 */
package yo.host.ui.landscape.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.Services;
import rs.lib.collection.ListUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.util.AndroidUtils;
import rs.lib.util.Assert;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.LocationOptions;
import yo.host.ui.landscape.LandscapeCardData;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeListProvider;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.PermissionRequester;
import yo.host.ui.landscape.PhotoLandscapeCardController;
import yo.host.ui.landscape.UserLandscapeCardController;
import yo.host.ui.landscape.controller.ActionModeController;
import yo.host.ui.landscape.controller.CreateLandscapeController;
import yo.host.ui.landscape.controller.LandscapeUnlockController;
import yo.host.ui.landscape.list.LandscapeListViewModel;
import yo.host.ui.landscape.thumb.LandscapeFileInspector;
import yo.host.ui.landscape.thumb.LandscapeScopeChoice;
import yo.host.ui.landscape.viewmodel.state.ActionModeState;
import yo.host.ui.landscape.viewmodel.state.DialogRequest;
import yo.host.ui.landscape.viewmodel.state.DialogState;
import yo.host.ui.landscape.viewmodel.state.ErrorMessage;
import yo.host.ui.landscape.viewmodel.state.IntentRequest;
import yo.host.ui.landscape.viewmodel.state.LoadState;
import yo.host.ui.landscape.viewmodel.state.ScrollTarget;
import yo.host.ui.landscape.viewmodel.state.ui.FabState;
import yo.host.ui.landscape.viewmodel.state.ui.HeaderState;
import yo.host.ui.landscape.viewmodel.state.ui.LandscapeChange;
import yo.host.ui.landscape.viewmodel.state.ui.LandscapeSelection;
import yo.host.ui.landscape.viewmodel.state.ui.LocationDialogState;
import yo.host.ui.landscape.viewmodel.state.ui.NearPrompt;
import yo.host.ui.landscape.viewmodel.state.ui.OpenRequest;
import yo.lib.android.support.FileIntents;
import yo.lib.landscape.LandscapeIds;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

public class LandscapeOrganizerViewModel extends AndroidViewModel {
	/**
	 * Set to true at the end of each onItemsLoaded pass.
	 */
	private MutableLiveData<Boolean> ready = new SingleLiveEvent<>();
	private MutableLiveData<LandscapeChange> itemChanges = new SingleLiveEvent<>(); 
	/**
	 * Shared with the repository in the constructor and also set by markNearSeen when hidden near
	 * items are revealed.
	 */
	private MutableLiveData<NearPrompt> nearPrompt = new SingleLiveEvent<>();
	/**
	 * Set to LOADING by reloadLandscapes and by file import, and DONE is posted after items load;
	 * the unlock and action mode controllers also get it as their close and loading state.
	 */
	private MutableLiveData<LoadState> loadState = new SingleLiveEvent<>();
	private MutableLiveData<OpenRequest> openRequest = new SingleLiveEvent<>();
	private MutableLiveData<HeaderState> headerState = new SingleLiveEvent<>();
	private MutableLiveData<FabState> fabState = new SingleLiveEvent<>();
	private MutableLiveData<DialogRequest> dialogRequests = new SingleLiveEvent<>();
	private MutableLiveData<IntentRequest> intentRequests = new SingleLiveEvent<>();
	private MutableLiveData<ErrorMessage> messages = new SingleLiveEvent<>();
	private MutableLiveData<ActionModeState> selectionMode = new SingleLiveEvent<>();
	private MutableLiveData<DialogState> deleteConfirmState = new SingleLiveEvent<>();
	/**
	 * Carries the list index of the "user" group after a restore, set either right away or after a
	 * reload.
	 */
	private MutableLiveData<Integer> selectedIndex = new SingleLiveEvent<>();
	private MutableLiveData<ScrollTarget> scrollTarget = new SingleLiveEvent<>();
	/**
	 * Scope dialog state; its checkedItem is the mode when the dialog opened, which
	 * onOptionSelected and onScopeDialogCanceled compare against the user's answer.
	 */
	private MutableLiveData<DialogState> confirmState = new SingleLiveEvent<>();
	/**
	 * Discovery overlay state; hideOverlay clears it to null, while other paths keep the object
	 * and flip its visible flag.
	 */
	private MutableLiveData<LocationDialogState> overlayState = new SingleLiveEvent<>();
	/**
	 * In the shown code it is only ever posted false, at the end of a restore.
	 */
	private MutableLiveData<Boolean> restoring = new SingleLiveEvent<>();
	private MutableLiveData<DialogState> updateState = new SingleLiveEvent<>();
	/**
	 * Set when the scope dialog is shown and cleared once it is cancelled or answered with nothing
	 * held back. While it is true, selectLandscape skips the scope check, so confirming the dialog
	 * does not open it a second time.
	 */
	private boolean awaitingConfirm;
	/**
	 * Work held back until the scope dialog is answered. It runs once in onOptionSelected and is
	 * dropped in onScopeDialogCanceled.
	 */
	private Runnable pendingAction;
	/**
	 * Handed to the unlock controller in start as its loading state.
	 */
	private MutableLiveData<LoadState> itemLoadState = new SingleLiveEvent<>();
	/**
	 * False until the first onItemsLoaded finishes, so on the first pass near items stay hidden
	 * when nothing specific is selected.
	 */
	private boolean itemsLoaded;
	private final LocationManager locationManager = Host.geti().getModel().getLocationManager();
	/**
	 * Unlock controller; when an unlock completes, its unlocked id reaches onLandscapeChanged
	 * through landscapesObserver.
	 */
	private final LandscapeUnlockController selection = new LandscapeUnlockController();
	/**
	 * Group source for the list; results of loadGroups come back only through groupsObserver.
	 */
	private LandscapeListViewModel repository = new LandscapeListViewModel();
	
	private final LandscapeListProvider nativeSource;
	private final PhotoLandscapeCardController nearbySource;
	private final UserLandscapeCardController userSource;
	private final CreateLandscapeController createController;
	private final ActionModeController actionModeController;
	/**
	 * True between startReload and the load that follows; while set, onItemsLoaded posts no scroll
	 * target and reports the restore instead.
	 */
	private boolean reloading;
	@Nullable
	private LandscapeItem selectedItem;
	/**
	 * Scope choice; mode is the checked index in its display names, where 0 is this location and 1
	 * is everywhere.
	 */
	private LandscapeScopeChoice options;
	/**
	 * Becomes true once an unlock finishes in onLandscapeChanged, and is copied into every later
	 * OpenRequest.
	 */
	private boolean manualLoad;
	/**
	 * Becomes true when the create controller returns a landscape; selectLandscape then skips the
	 * scope check, and the shown code never clears it.
	 */
	private boolean externalRequest;
	private LandscapeOrganizerArgs params;
	
	/**
	 * Added with observeForever in the constructor, so it fires with no lifecycle owner; the list
	 * value is ignored because onItemsLoaded reads the groups again from the repository.
	 */
	private Observer<List<LandscapeCardData>> groupsObserver = new Observer<List<LandscapeCardData>>() {
		@Override
		public void onChanged(@Nullable List<LandscapeCardData> value) {
			 handleLandscapes(value);
		}

		public void handleLandscapes(@Nullable List<LandscapeCardData> landscapes) {
			LandscapeOrganizerViewModel.this.onItemsLoaded();
		}
	};
	/**
	 * Receives landscapes produced by the create controller and forwards them as external
	 * selections.
	 */
	private Observer<LandscapeSelection> importObserver = new Observer<LandscapeSelection>() {
		@Override
		public void onChanged(@Nullable LandscapeSelection landscapeSelection) {
			handleSelection(landscapeSelection);
		}

		public void handleSelection(@Nullable LandscapeSelection landscapeSelection) {
			LandscapeOrganizerViewModel.this.onSelectionRequest(landscapeSelection);
		}
	};
	/**
	 * Added in start; receives the id of a landscape whose unlock has just completed.
	 */
	private Observer<String> landscapesObserver = new Observer<String>() {
		@Override
		public void onChanged(@Nullable String s) {
			handleLandscape(s);
		}

		public void handleLandscape(@Nullable String landscapeId) {
			LandscapeOrganizerViewModel.this.onLandscapeChanged(landscapeId);
		}
	};


	/**
	 * Only wiring happens here: the repository and create controller get the shared LiveData, and
	 * the args arrive later in start.
	 */
	public LandscapeOrganizerViewModel(@NonNull Application application) {
		super(application);
		repository.setNearPrompt(nearPrompt);
		// This observeForever must stay matched by the removeObserver in onCleared, or the view
		// model would leak through the repository.
		repository.getGroups().observeForever(groupsObserver);

		nativeSource = new LandscapeListProvider(application);
		nearbySource = new PhotoLandscapeCardController();
		userSource = new UserLandscapeCardController(application);
		createController = new CreateLandscapeController(application);
		createController.setIntentRequest(intentRequests);
		createController.setPermissionRequest(dialogRequests);
		createController.setErrorEvent(messages);
		createController.getResultLiveData().observeForever(importObserver);
		createController.setRepository(repository);

		actionModeController = new ActionModeController();
		actionModeController.setShareRequest(intentRequests);
	}

	@Override
	protected void onCleared() {
		createController.getResultLiveData().removeObserver(importObserver);
		selection.getUnlockedLandscapeId().removeObserver(landscapesObserver);
		selection.dispose();
		actionModeController.cancelDelete();
		repository.getGroups().removeObserver(groupsObserver);
	}

	/**
	 * Saved controller state is restored before the args reach the repository and controllers. All
	 * of the start wiring assumes the intent yields args with resolvedLocationInfo.
	 */
	public void start(Intent intent, Bundle savedInstanceState) {
		LandscapeOrganizerArgs args = LandscapeOrganizerArgs.fromIntent(intent);
		this.params = args;

		if (savedInstanceState != null) {
			createController.onRestoreInstanceState(savedInstanceState);
		}
		repository.setArgs(args);

		createController.setLandscapeArgs(args);
		options = new LandscapeScopeChoice(args.resolvedLocationInfo.getName());
		// Example: a resolved id of null or "#global" keeps mode 1 (everywhere), while any other
		// id, such as a specific landscape, gives mode 0 (this location).
		options.mode = 1;
		String landscapeId = args.resolvedLocationInfo.resolveLandscapeId();
		if (landscapeId != null && !"#global".equals(landscapeId)) {
			options.mode= 0;
		}

		selection.setLandscapeArgs(args);
		selection.setUnlockDialog(updateState);
		selection.setLoadingState(itemLoadState);
		selection.setCloseState(loadState);
		// Paired with the removeObserver in onCleared; calling start twice would add the observer
		// twice.
		selection.getUnlockedLandscapeId().observeForever(landscapesObserver);

		actionModeController.setActionModeState(selectionMode);
		actionModeController.setItemChangeEvent(itemChanges);
		actionModeController.setDeleteRequest(deleteConfirmState);
		actionModeController.setLoadingState(loadState);
		actionModeController.setCreateController(createController);

		nativeSource.applyArgs(args);
		nearbySource.applyArgs(args);
	}

	public void onOverlayOpen() {
		showOverlay();
	}

	/**
	 * The FAB is hidden whenever the screen was opened only to pick a landscape.
	 */
	public void initFabState() {
		FabState fabValue = createFabState();
		fabValue.visible = !params.landscapeSelectionMode;
		fabState.setValue(fabValue);
	}

	public void onOverlayRefresh() {
		showOverlay();
	}

	public void saveState(Bundle outState) {
		createController.onSaveInstanceState(outState);
	}

	/**
	 * Shows the overlay only while discovery is shown and the overlay is not already visible, so
	 * calling it again keeps the current state and its flags.
	 */
	private void showOverlay() {
		if (!createController.isDiscoveryShown()) return;
		LocationDialogState value = overlayState.getValue();
		if (value != null && value.visible) return;
		LocationDialogState dialogState = new LocationDialogState();
		dialogState.visible = true;
		dialogState.highlightFab = true;
		overlayState.setValue(dialogState);
	}

	private void hideOverlay() {
		overlayState.setValue(null);
	}

	/**
	 * A scope label is built only for the home location, and the header is visible when either
	 * editing or the scope selector is available; limited UI hides the selector.
	 */
	public void updateHeader() {
		HeaderState headerState = new HeaderState();
		headerState.editEnabled = params.editEnabled;
		headerState.homeLocation = params.isHomeGeoLocation;
		if (headerState.homeLocation) {
			headerState.scopeLabel = buildSelectedLabel();
		}
		headerState.showScopeSelector = !Engine.limitedUi && headerState.homeLocation;
		headerState.visible = headerState.editEnabled || headerState.showScopeSelector;
		this.headerState.setValue(headerState);
	}

	/**
	 * An expanded FAB collapses in place on the same object. Otherwise a fresh state opens
	 * expanded; while the overlay is visible both buttons get a fixed color, and the overlay's
	 * highlight is turned into fabOpened only once.
	 */
	public void toggleFab() {
		FabState value = getFabState().getValue();
		if (value != null && value.expanded) {
			value.expanded = false;
			fabState.setValue(value);
			return;
		}
		FabState fab = createFabState();
		LocationDialogState overlay = getOverlayState().getValue();
		if (overlay != null && overlay.visible) {
			fab.cameraColor = 0xff01ab59;
			fab.browseColor = 0xff01ab59;
			if (overlay.highlightFab) {
				overlay.highlightFab = false;
				overlay.fabOpened = true;
				overlayState.setValue(overlay);
			}
		}
		fab.expanded = true;
		fabState.setValue(fab);
	}

	/**
	 * Opening needs no work here; closing clears the FAB state and hides a visible overlay.
	 */
	public void setMenuOpen(boolean open) {
		if (!open) {
			fabState.setValue(null); // clear fab event
			LocationDialogState value = overlayState.getValue();
			if (value != null && value.visible) {
				value.visible = false;
				overlayState.setValue(value);
			}
		}
	}

	private FabState createFabState() {
		FabState fab = new FabState();
		fab.visible = true;
		fab.expanded = false;
		fab.browseVisible = params.openEnabled;
		fab.browseColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
		fab.cameraVisible = params.openCameraEnabled;
		fab.cameraColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
		fab.galleryTitle = Strings.get("Gallery");
		fab.cameraTitle = Strings.get("Camera");
		// File browsing needs KitKat or later and an installed handler for the browse intent.
		fab.filesEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AndroidUtils.isIntentAvailable(getApplication(), FileIntents.createBrowseIntent());
		return fab;
	}

	@UiThread
	public void reloadLandscapes() {
		loadState.setValue(LoadState.LOADING);
		repository.loadGroups();
	}
	
	/**
	 * Runs after each group load. For each item it sets visibility and selection. When selectedId
	 * is null, the demo items count as selected; otherwise the item whose id matches is selected.
	 * It then passes the groups to the action mode controller, marks the source group of a hidden
	 * selection as downloaded, and signals readiness.
	 */
	private void onItemsLoaded() {
		List<LandscapeCardData> groups = repository.getGroups().getValue();
		final String selectedId = params.selectedLandscapeId;
		final boolean blank = selectedId == null || LandscapeIds.isDefault(selectedId);
		ListUtils.forEach(groups, new ListUtils.ItemAction<LandscapeCardData>() {
			@Override
			public void run() {
				ListUtils.forEach(item.items, new ListUtils.ItemAction<LandscapeItem>() {
					@Override
					public void run() {
						// With no selection or a default one, near items stay hidden on the first
						// load, because itemsLoaded is still false, and become visible on later
						// loads.
						if(blank && "near".equals(item.source)) {
							item.isVisible = itemsLoaded;
						}
						boolean selected = selectedId == null && item.isDemo || selectedId != null && selectedId.equals(item.landscapeId);
						item.isSelected = selected;
						if (selected) {
							selectedItem = item;
						}
					}
				});
			}
		});
		itemsLoaded = true;
		Map<String, LandscapeCardData> landscapesMap = repository.getGroupsByName();
		actionModeController.setLandscapeMap(landscapesMap);
		if (this.selectedItem != null && this.selectedItem.isHidden) {
			// Assumes the map holds a group under the selected item's source name.
			landscapesMap.get(this.selectedItem.source).isDownloaded = true;
		}

		ready.setValue(true);
		// ready is set at once while DONE is posted, so observers see ready before the load state
		// turns DONE.
		loadState.postValue(LoadState.DONE);

		groups = repository.getGroups().getValue();
		if (selectedItem != null && !reloading) {
			final int cat;
			int index;
			// Example: for a new geo location with groups [native, near, user], the target is
			// category 1 and the first near item with isNew set, or position 0 if none has it.
			// Otherwise, a selected item at position 3 of the "user" group gives ScrollTarget(2,
			// 3).
			if (params.isNewGeoLocation) {
				// scroll to the first new item of the "near" category
				cat = ListUtils.findIndex(groups, new ListUtils.ListFinder<LandscapeCardData>() {
					@Override
					protected boolean matches() {
						return "near".equals(item.categoryId);
					}
				});
				index = ListUtils.findIndex(landscapesMap.get("near").items, new ListUtils.ListFinder<LandscapeItem>() {
					@Override
					protected boolean matches() {
						return item.isNew;
					}
				});
				if (index == -1) {
					index = 0;
				}
			} else {
				cat = ListUtils.findIndex(groups, new ListUtils.ListFinder<LandscapeCardData>() {
					@Override
					protected boolean matches() {
						return LandscapeOrganizerViewModel.this.selectedItem.source.equals(getItem().categoryId);
					}
				});
				index = landscapesMap.get(selectedItem.source).items.indexOf(selectedItem);
			}
			Debug.log("LandscapeOrganizerViewModel", "onItemsLoaded: scroll to cat=%d, pos=%d", cat, index);
			scrollTarget.postValue(new ScrollTarget(cat, index));
		}
		// A reload started by startReload ends here, and reloading is cleared inside
		// onUserLandscapesRestored.
		if (reloading) onUserLandscapesRestored(groups);
	}

	public LiveData<LoadState> getLoadState() {
		return loadState;
	}

	public LiveData<List<LandscapeCardData>> getLandscapes() {
		return repository.getGroups();
	}

	/**
	 * Hidden items are collected before every near item is made visible. Example: with 5 items of
	 * which 2 are hidden, all 5 become visible and a prompt is sent; with none hidden, nothing is
	 * sent.
	 */
	public void markNearSeen() {
		LandscapeCardData group = repository.getGroupByName("near");
		if (group == null || group.items.isEmpty()) {
			return;
		}
		List<LandscapeItem> newItems = ListUtils.filter(group.items, new ListUtils.ListFinder<LandscapeItem>() {
			@Override
			protected boolean matches() {
				return !item.isVisible;
			}
		});

		ListUtils.forEach(group.items, new ListUtils.ItemAction<LandscapeItem>() {
			@Override
			public void run() {
				getItem().isVisible = true;
			}
		});
		if (!newItems.isEmpty()) {
			nearPrompt.setValue(new NearPrompt("near", true));
		}
	}

	/**
	 * Routing order: in active selection mode a recent item toggles its selection. A locked
	 * priority-2 item at the home location outside the everywhere scope opens the scope dialog
	 * with the unlock held back. Any other locked priority-2 item unlocks right away, and the rest
	 * are selected, with demo items passing a null id.
	 */
	public void onItemClick(final int index, final LandscapeItem item) {
		ActionModeState selectionModeValue = getSelectionMode().getValue();
		if (selectionModeValue != null && selectionModeValue.active && item.isRecent) {
			actionModeController.toggleSelection(index, item);
			return;
		}
		boolean uuu = item.priority == 2;
		boolean isEverywhere = uuu && options.isEverywhere();
		if (uuu && params.isHomeGeoLocation && !isEverywhere && !item.unlocked) {
			// Forces this-location scope before the dialog, so the dialog opens with index 0
			// checked.
			options.mode = 0;
			pendingAction = new Runnable() {
				@Override
				public void run() {
					selection.startUnlock(item);
				}
			};
			DialogState state = new DialogState();
			state.visible = true;
			state.checkedItem = options.mode;
			state.items = options.getDisplayNames();
			confirmState.setValue(state);
			awaitingConfirm = true;
			return;
		}

		if (uuu && !item.unlocked) {
			selection.startUnlock(item);
			return;
		}
		String landscapeId = item.landscapeId;
		String landscapeTitle = item.title;
		if (item.isDemo) {
			// resets demo selection
			landscapeId = null;
		}
		selectLandscape(landscapeId, landscapeTitle, Activity.RESULT_OK);
	}

	/**
	 * Returns true only when this press starts selection mode on a recent item; every other case
	 * returns false.
	 */
	public boolean onItemLongClick(int index, LandscapeItem item) {
		ActionModeState selectionModeValue = getSelectionMode().getValue();
		if (item.isRecent && (selectionModeValue == null || !selectionModeValue.active)) {
			actionModeController.startSelection(index, item);
			return true;
		}

		if (selectionModeValue != null && selectionModeValue.active) {
			return false;
		}
		return false;
	}

	/**
	 * Opens the scope dialog with nothing held back, so answering it only changes the scope and
	 * header.
	 */
	public void showScopeDialog() {
		DialogState state = new DialogState();
		state.visible = true;
		state.checkedItem = options.mode;
		state.items = options.getDisplayNames();
		confirmState.setValue(state);
		awaitingConfirm = true;
	}

	/**
	 * Needs the dialog state and a header state from updateHeader. selected records whether the
	 * answer differs from the index checked at open; example: opened with 0 checked and answered 1
	 * gives selected true and mode 1.
	 */
	public void onOptionSelected(int position) {
		DialogState value = confirmState.getValue();
		options.selected = value.checkedItem != position;
		options.mode = position;
		value.visible = false;
		confirmState.setValue(value);

		HeaderState headerState = this.headerState.getValue();
		headerState.scopeLabel = buildSelectedLabel();
		this.headerState.setValue(headerState);
		// Only a held-back unlock comes back through selectLandscape, which must not ask again.
		awaitingConfirm = pendingAction != null;
		if (pendingAction != null) {
			// The held-back work runs before the field is cleared, so a selectLandscape inside it
			// sees awaitingConfirm still true and does not ask again.
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Returns mode to the index that was checked when the dialog opened, so the forced mode from
	 * onItemClick or selectLandscape stays in place. Held-back work is dropped and the dialog
	 * state is cleared to null.
	 */
	public void onScopeDialogCanceled() {
		DialogState dialogState = confirmState.getValue();
		options.selected = dialogState.checkedItem != options.mode;
		options.mode = dialogState.checkedItem;
		confirmState.setValue(null);
		awaitingConfirm = false;

		HeaderState headerState = this.headerState.getValue();
		headerState.scopeLabel = buildSelectedLabel();
		this.headerState.setValue(headerState);
		pendingAction = null;
	}

	/**
	 * Display name 0 is this location's scope, and display name 1 is the everywhere scope.
	 */
	private String buildSelectedLabel() {
		// Depends on getDisplayNames returning at least two entries.
		CharSequence[] items = options.getDisplayNames();
		return (options.isEverywhere() ? items[1] : items[0]).toString();
	}

	public void onEditLandscapeClicked() {
		createController.onEditRequested();
	}

	/**
	 * The overlay is hidden and the event logged only while discovery is shown; browsing starts
	 * either way.
	 */
	public void onBrowsePhotoClicked() {
		if (createController.isDiscoveryShown()) {
			hideOverlay();
			Services.get().analytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
		}
		createController.onBrowseForPhoto();
	}

	/**
	 * Code 2 reloads the list and resumes the create controller, and code 3 comes from the restore
	 * request; both then run startReload, so the next load reports a restore. Any other code
	 * throws.
	 */
	public void onPermissionGranted(int requestCode) {
		switch (requestCode) {
			case 2:
				reloadLandscapes();
				createController.onResume();
				break;
			case 3:
				break;
			default:
				throw new IllegalArgumentException("Unexpected code " + requestCode);
		}
		startReload();
	}

	/**
	 * Code 4 is the file browse request from onBrowseFilesClicked and code 6 goes to the action
	 * mode controller. The other listed codes go to the create controller, and unlisted codes are
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 9:
			case 3:
			case 2:
			case 8:
			case 7:
				createController.onActivityResult(requestCode, resultCode, data);
				break;
			case 4:
				onFileBrowsed(resultCode, data);
				break;
			case 5:
				createController.onActivityResult(requestCode, resultCode, data);
				break;
			case 6:
				actionModeController.onActivityResult(resultCode, data);
				break;
		}
	}

	/**
	 * Back is always consumed. In order, it collapses the FAB, hides the overlay, leaves an active
	 * unlock to its controller, and otherwise closes with a null selection and RESULT_CANCELED.
	 */
	public boolean onBack() {
		FabState value = fabState.getValue();
		if (value != null && value.expanded) {
			value.expanded = false;
			fabState.setValue(value);
			overlayState.setValue(new LocationDialogState(false));
			return true;
		}
		LocationDialogState state = overlayState.getValue();
		if (state != null && state.visible) {
			state.visible = false;
			overlayState.setValue(state);
			return true;
		}
		if (selection.canUnlock()) {
			// let unlock controller to cancel unlock
			return true;
		}
		selectLandscape(null, null, Activity.RESULT_CANCELED);
		return true;
	}

	/**
	 * These handlers pass action mode buttons and dialog answers straight to the action mode
	 * controller.
	 */
	public void onDeleteClicked() {
		actionModeController.requestDelete();
	}

	public void onShareClicked() {
		actionModeController.share();
	}

	public void onEditClicked() {
		actionModeController.edit();
	}

	public void onPropertiesClicked() {
		actionModeController.showInfo();
	}

	public void onDeleteConfirmed() {
		actionModeController.deleteSelected();
	}

	public void onActionModeDestroyed() {
		actionModeController.clearSelection();
	}

	/**
	 * externalRequest is set before selecting, so the scope check in selectLandscape is skipped
	 * for this and every later selection.
	 */
	private void onSelectionRequest(LandscapeSelection landscapeSelection) {
		externalRequest = true;
		selectLandscape(landscapeSelection.landscapeId, landscapeSelection.title, Activity.RESULT_OK);
	}

	/**
	 * A scope check runs only for a non-null id at the home location, when no dialog answer is
	 * pending and the request is not external. Otherwise, or when no confirm is needed, the
	 * landscape is marked viewed and opened at once.
	 */
	private void selectLandscape(final String landscapeId, final String title, final int code) {
		final String selectedId = params.selectedLandscapeId;
		if (landscapeId != null && !awaitingConfirm && params.isHomeGeoLocation && !externalRequest) {
			boolean newIsDefault = LandscapeIds.isDefault(landscapeId);
			boolean selectedIsDefault = LandscapeIds.isDefault(selectedId);
			boolean thisLocation = options.isThisLocation();
			// Example: the selected id is default, the new id is specific, and the scope is not
			// this location. That gives newIsDefault false, selectedIsDefault true, and
			// thisLocation false, so a confirm is needed.
			boolean againstScope = newIsDefault != selectedIsDefault && newIsDefault != thisLocation;
			LandscapeItem item = repository.findLandscape(landscapeId);
			boolean isEverywhere = item != null && item.priority == 2 && options.isEverywhere();
			// && binds tighter than ||, so this reads againstScope || (confirmScopeChange &&
			// !isEverywhere).
			if (againstScope || params.confirmScopeChange && !isEverywhere) {
				// The dialog opens pre-checked for the scope that fits the new id: everywhere (1)
				// for a default id and this location (0) otherwise.
				options.mode = newIsDefault ? 1 : 0;
				pendingAction = new Runnable() {
					@Override
					public void run() {
						markAsViewed(landscapeId);
						showLandscapeRequest(landscapeId, title, code);
					}
				};
				DialogState state = new DialogState();
				state.visible = true;
				state.checkedItem = options.mode;
				state.items = options.getDisplayNames();
				confirmState.setValue(state);
				awaitingConfirm = true;
				return;
			}
		}
		markAsViewed(landscapeId);
		showLandscapeRequest(landscapeId, title, code);
	}

	/**
	 * Missing local info is created and attached first. A change is dispatched only when the
	 * landscape was flagged new, so a repeat call is a no-op.
	 */
	private void markAsViewed(String landscapeId) {
		if (landscapeId == null) {
			return;
		}
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
		Assert.notNull(landscapeInfo, "landscapeInfo null");
		if (landscapeInfo == null) return;
		LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();
		if (localInfo == null) {
			localInfo = new LocalLandscapeInfo(landscapeId);
			landscapeInfo.setLocalInfo(localInfo);
		}
		boolean dirty = false;
		dirty |= localInfo.isNew();
		localInfo.setNew(false);
		if (dirty) {
			LandscapeInfoCollection.geti().dispatchLocalInfoChange();
		}
	}

	/**
	 * At the home location, the chosen landscape is recorded for the resolved location id. Outside
	 * selection mode the request is also limited to this location unless the scope is everywhere.
	 */
	private void showLandscapeRequest(String landscapeId, String title, int code) {
		OpenRequest request = new OpenRequest();
		if (params.isHomeGeoLocation) {
			String resolvedLocationId = Host.geti().getModel().getLocationManager().getGeoLocationInfo().getLocationId();
			LocationOptions.onLandscapeSelected(resolvedLocationId);
		}
		if (params.isHomeGeoLocation && !params.landscapeSelectionMode) {
			request.locationOnly = !options.isEverywhere();
		}
		request.landscapeId = landscapeId;
		request.title = title;
		request.externalRequest = externalRequest;
		request.manualLoad = manualLoad;
		request.discoveryShown = createController.isDiscoveryShown();
		request.code = code;
		openRequest.setValue(request);
	}

	public void onBrowseFilesClicked() {
		IntentRequest event = new IntentRequest();
		event.requestCode = 4;
		intentRequests.setValue(event);
	}

	/**
	 * Cancelled or empty results are ignored, and files that are not recognized show a message.
	 * Landscape files are imported in the background, while anything else is treated as a photo
	 * and sent to the sky eraser.
	 */
	private void onFileBrowsed(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (data == null || data.getData() == null) {
			return;
		}
		final Uri uri = data.getData();
		LandscapeFileInspector.FileInfo fileInfo = LandscapeFileInspector.inspect(getApplication(), uri);
		if (fileInfo == null) {
			messages.setValue(new ErrorMessage(Strings.get("Landscape file must have an .yla or image extension?"), Toast.LENGTH_SHORT));
			return;
		}
		if (fileInfo.isLandscapeFile) {
			loadState.setValue(LoadState.LOADING);
			final LandscapeImportTask importTask = new LandscapeImportTask(uri);
			importTask.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					// The listener removes itself first, so it handles only one finish signal, and
					// then ends the loading state before checking for errors.
					importTask.onFinishSignal.remove(this);
					loadState.setValue(LoadState.DONE);

					if (importTask.getError() != null) {
						messages.setValue(new ErrorMessage(Strings.get("Error"), Toast.LENGTH_SHORT));
						return;
					}

					String result = importTask.getResultUri().toString();
					// The imported file's result URI serves as the landscape id for selection.
					selectLandscape(result, null, Activity.RESULT_OK);
				}
			});
			importTask.start();
			return;
		}
		createController.openInSkyEraser(uri, false, false);
	}

	public void onCameraClicked() {
		if (createController.isDiscoveryShown()) {
			hideOverlay();
			Services.get().analytics.logEvent("lo_discovery_open_camera", new Bundle());
		}
		createController.openCamera();
	}

	/**
	 * With read permission, it points the view at the "user" group's index, or shows a message
	 * when that group is missing or empty. Without permission, it asks with request code 3, and
	 * onPermissionGranted then runs a reload.
	 */
	public void onRestoreLandscapesClicked() {
		if (PermissionRequester.hasPermission(getApplication(), "android.permission.READ_EXTERNAL_STORAGE")) {
			List<LandscapeCardData> cards = repository.getGroups().getValue();
			// Before the first load there are no groups to look in yet.
			if (cards == null) return;
			LandscapeCardData group = ListUtils.find(cards, new ListUtils.ListFinder<LandscapeCardData>() {
				@Override
				protected boolean matches() {
					return "user".equals(getItem().categoryId);
				}
			});
			// A missing or empty "user" group shows a message instead of a selection index.
			if (group == null || group.items.isEmpty()) {
				messages.setValue(new ErrorMessage(Strings.get("No landscapes found"), Toast.LENGTH_LONG));
				return;
			}
			selectedIndex.setValue(cards.indexOf(group));
		} else {
			DialogRequest dialogRequest = new DialogRequest();
			dialogRequest.permission = "android.permission.READ_EXTERNAL_STORAGE";
			dialogRequest.message = Strings.get("A permission required to open files");
			dialogRequest.requestCode = 3;
			dialogRequests.setValue(dialogRequest);
		}
	}

	/**
	 * Setting reloading before loading makes the next onItemsLoaded report the restore instead of
	 * scrolling.
	 */
	private void startReload() {
		reloading = true;
		repository.loadGroups();
	}

	/**
	 * The message is always posted; the group index is posted only when the "user" group has
	 * items.
	 */
	private void onUserLandscapesRestored(List<LandscapeCardData> groups) {
		LandscapeCardData group = ListUtils.find(groups, new ListUtils.ListFinder<LandscapeCardData>() {
			@Override
			protected boolean matches() {
				return "user".equals(getItem().categoryId);
			}
		});
		boolean userGroupEmpty = group == null || group.items.isEmpty();
		String message = userGroupEmpty ? Strings.get("No landscapes found") : Strings.get("Your landscapes restored");
		messages.postValue(new ErrorMessage(message, Toast.LENGTH_LONG));
		restoring.postValue(false);
		if (!userGroupEmpty) {
			int index = groups.indexOf(group);
			selectedIndex.postValue(index);
		}
		reloading = false;
	}

	/**
	 * Ids that the repository cannot find are reported through Assert and dropped. Found ones are
	 * selected with manualLoad set, after a possible scope check.
	 */
	private void onLandscapeChanged(final String landscapeId) {
		LandscapeItem item = repository.findLandscape(landscapeId);
		if (item == null) {
			Assert.notNull(item, "can not find item for " + landscapeId );
			return;
		}
		manualLoad = true;
		String landscapeTitle = item.title;
		selectLandscape(landscapeId, landscapeTitle, Activity.RESULT_OK);
	}

	public void cancelSelection() {
		selection.showLoading();
	}

	/**
	 * Passes 11 as the result code with a null id, so nothing is marked viewed and no scope check
	 * runs.
	 */
	public void openLandscapeDownloads() {
		selectLandscape(null, null, 11);
	}

	public void commitSelection()  {
		selection.completeUnlock();
	}

	public LiveData<OpenRequest> getOpenRequest() {
		return openRequest;
	}

	public LiveData<HeaderState> getHeaderState() {
		return headerState;
	}

	/**
	 * Returned as MutableLiveData, so callers can set FAB state directly; toggleFab also reads it
	 * through this getter.
	 */
	public MutableLiveData<FabState> getFabState() {
		return fabState;
	}

	public LiveData<ActionModeState> getSelectionMode() {
		return selectionMode;
	}

	public LiveData<Boolean> getReady() {
		return ready;
	}

	public LiveData<LandscapeChange> getItemChanges() {
		return itemChanges;
	}

	/**
	 * Returned as MutableLiveData, so the view can set the prompt directly.
	 */
	public MutableLiveData<NearPrompt> getNearPrompt() {
		return nearPrompt;
	}

	public LiveData<DialogState> getConfirmState() {
		return confirmState;
	}

	public LiveData<DialogRequest> getDialogRequests() {
		return dialogRequests;
	}

	public LiveData<IntentRequest> getIntentRequests() {
		return intentRequests;
	}

	public LiveData<LocationDialogState> getOverlayState() {
		return overlayState;
	}

	public LiveData<ErrorMessage> getMessages() {
		return messages;
	}

	public LiveData<ScrollTarget> getScrollTarget() {
		return scrollTarget;
	}

	public LiveData<Integer> getSelectedIndex() {
		return selectedIndex;
	}

	public LiveData<Boolean> getRestoring() {
		return restoring;
	}

	public LiveData<DialogState> getUpdateState() {
		return updateState;
	}

	public LiveData<LoadState> getItemLoadState() {
		return itemLoadState;
    }

	/**
	 * Returned as MutableLiveData, so the view can change the delete dialog state directly.
	 */
	public MutableLiveData<DialogState> getDeleteConfirmState() {
		return deleteConfirmState;
	}

}
