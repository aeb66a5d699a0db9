/*
 * Tracks which landscape items are selected in a multi-select action mode and turns user actions
 * on them into LiveData events for the UI: selection changes, action-bar button states, a delete
 * confirmation dialog, a share intent and loading state. The LiveData holders and the landscape
 * map are injected through setters and must all be set before any selection method runs, since
 * every method writes to them without null checks. startSelection begins a selection,
 * toggleSelection and clearSelection adjust it, and deleteSelected, share, edit and showInfo act
 * on the current list. edit and showInfo hand off to the injected CreateLandscapeController.
 */
package yo.host.ui.landscape.controller;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.locale.Strings;
import rs.lib.collection.ListUtils;
import rs.lib.util.Assert;
import rs.lib.task.BackgroundTask;
import rs.lib.task.TaskEvent;

import yo.host.ui.landscape.LandscapeCardData;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.viewmodel.state.ActionModeState;
import yo.host.ui.landscape.viewmodel.state.DialogState;
import yo.host.ui.landscape.viewmodel.state.IntentRequest;
import yo.host.ui.landscape.viewmodel.state.LoadState;
import yo.host.ui.landscape.viewmodel.state.ui.LandscapeChange;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Manages business logic for "delete" and "share" modes.
 */
public class ActionModeController {
	private MutableLiveData<DialogState> deleteRequest;
	private MutableLiveData<ActionModeState> actionModeState;
	private MutableLiveData<LandscapeChange> itemChangeEvent;
	private MutableLiveData<LoadState> loadingState;
	private MutableLiveData<IntentRequest> shareRequest;
	/**
	 * Keyed by item source (category id); each card's items list is what positions in change
	 * events index into, and deleteSelected removes items from it.
	 */
	private Map<String, LandscapeCardData> landscapeMap;
	private Context context = Engine.getInstance().getContext();
	/**
	 * Current selection in the order items were picked; share, edit, showInfo and the single-title
	 * delete prompt use its first element, so they need a non-empty list.
	 */
	private List<LandscapeItem> selectedLandscapes = new ArrayList<>();
	/**
	 * Non-null only while a delete runs; deleteSelected asserts it is null, and doFinish or
	 * cancelDelete resets it.
	 */
	private BackgroundTask<List<LandscapeItem>> deleteTask;
    private CreateLandscapeController createController;

	/**
	 * Dropping the reference lets a later deleteSelected pass its assertion; the loading state is
	 * not reset here.
	 */
	public void cancelDelete() {
		if (deleteTask != null) {
			deleteTask.cancel();
			deleteTask = null;
		}
	}

	/**
	 * Replaces any previous selection with this single item and opens action mode; with one item
	 * the state enables info, and also edit and share if the item's source is "user".
	 */
	public void startSelection(int position, LandscapeItem landscapeItem) {
		selectedLandscapes.clear();
		landscapeItem.isChecked = true;
		selectedLandscapes.add(landscapeItem);
		ActionModeState state = new ActionModeState(true);
		updateActionModeState(state);
		actionModeState.setValue(state);
		LandscapeChange change = new LandscapeChange();
		change.categoryId = landscapeItem.source;
		change.position = position;
		change.selected = true;
		itemChangeEvent.setValue(change);
	}

	/**
	 * Derives button flags from the selection: edit, share and info need exactly one item, and
	 * edit and share also need at least one item whose source is "user". Example: two user items
	 * give all three false; one item from another source gives info true, edit and share false.
	 */
	private void updateActionModeState(ActionModeState state) {
		boolean anyUserSelected = ListUtils.find(selectedLandscapes, new ListUtils.ListFinder<LandscapeItem>() {
			@Override
			protected boolean matches() {
				return "user".equals(item.source);
			}
		}) != null;
		if (selectedLandscapes.size() == 1) {
			state.editEnabled = true;
			state.shareEnabled = true;
			state.infoEnabled = true;
		}
		else {
			state.editEnabled = false;
			state.shareEnabled = false;
			state.infoEnabled = false;
		}
		if (!anyUserSelected) {
			state.editEnabled = false;
			state.shareEnabled = false;
		}
	}

	public void toggleSelection(int position, LandscapeItem landscapeItem) {
		// Toggling flips the check flag and keeps the list in step with it.
		boolean selected = !landscapeItem.isChecked;
		landscapeItem.isChecked = selected;
		if (selected) {
			selectedLandscapes.add(landscapeItem);
		}
		else {
			selectedLandscapes.remove(landscapeItem);
		}
		// Flags are recomputed on the current state object only while something stays selected;
		// when the list empties, action mode is closed below, after the change event is posted.
		if(!selectedLandscapes.isEmpty()) {
			ActionModeState actionModeState = this.actionModeState.getValue();
			updateActionModeState(actionModeState);
			this.actionModeState.setValue(actionModeState);
		}
		LandscapeChange change = new LandscapeChange();
		change.categoryId = landscapeItem.source;
		change.position = position;
		change.selected = true;
		itemChangeEvent.setValue(change);
		if(selectedLandscapes.isEmpty()) {
			this.actionModeState.setValue(new ActionModeState(false));
		}
	}

	/**
	 * With more than one item a generic prompt is used; otherwise the first item's title fills the
	 * placeholder, so the list must not be empty. The dialog only asks; deleteSelected does the
	 * work.
	 */
	public void requestDelete() {
		String message = selectedLandscapes.size() > 1
				? Strings.get("Delete landscapes?")
				: Strings.format("Delete landscape \"{0}\"?", new String[]{selectedLandscapes.get(0).title});
		DialogState event = new DialogState(true);
		event.message = message;
		deleteRequest.setValue(event);
	}

	public void deleteSelected() {
		loadingState.setValue(LoadState.LOADING);
		Assert.check(deleteTask == null, "deleteTask NOT null!");
		// doRun only touches files and sets the result; all LiveData and card-list updates are
		// left to doFinish.
		deleteTask = new BackgroundTask<List<LandscapeItem>>() {
			@Override
			protected void doRun() {
				Debug.log("ActionModeController", "doRun: delete %d items", selectedLandscapes.size());
				SkyEraserFiles skyEraserFiles = new SkyEraserFiles(context);
				String thumbDirectory = skyEraserFiles.getDirPath(3);
				List<LandscapeItem> deletedItems = new ArrayList<>(selectedLandscapes.size());
				for (LandscapeItem landscapeItem : selectedLandscapes) {
					LandscapeInfo info = landscapeItem.landscapeInfo;
					String path = info.getLocalPath();
					// Items with no local path have no file to delete and are left out of the
					// result, so they stay in their cards.
					if (path == null) {
						continue;
					}
					File file = new File(path);
					// Only a successful delete counts the item as removed; its thumbnail, named
					// after the file plus a fixed suffix in the thumb directory, is then deleted
					// with the outcome ignored.
					if (file.delete()) {
						deletedItems.add(landscapeItem);
						File thumb = new File(thumbDirectory, file.getName() + ".thumb_new2");
						thumb.delete();
					}
				}
				setResult(deletedItems);
			}

			@Override
			protected void doFinish(TaskEvent e) {
				loadingState.setValue(LoadState.DONE);
				// For each deleted item the index is read before removal so the event points at
				// the slot it occupied; swapping those two steps would report -1.
				ListUtils.forEach(getResult(), new ListUtils.ItemAction<LandscapeItem>() {
					@Override
					public void run() {
						item.isChecked = false;
						LandscapeCardData landscapeData = landscapeMap.get(item.source);
						LandscapeChange change = new LandscapeChange();
						change.categoryId = item.source;
						change.position = landscapeData.items.indexOf(item);
						change.removed = true;
						landscapeData.items.remove(item);
						itemChangeEvent.setValue(change);
					}
				});
				hideActionMode();
				deleteTask = null;
			}
		};
		deleteTask.start();
	}

	private void hideActionMode() {
		actionModeState.setValue(new ActionModeState(false));
	}

	public void share() {
		loadingState.setValue(new LoadState(true));
		LandscapeInfo landscapeInfo = selectedLandscapes.get(0).landscapeInfo;
		ArrayList<File> files = new ArrayList<>();
		files.add(new File(landscapeInfo.getLocalPath()));

		IntentRequest request = new IntentRequest();
		request.requestCode = CreateLandscapeController.REQUEST_SHARE;

		Bundle extras = new Bundle();
		ArrayList<Uri> uris = new ArrayList<>();
		for (File file : files) {
			Uri uri;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				uri = Uri.fromFile(file);
			}
			else {
				uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
			}
			uris.add(uri);
		}
		extras.putParcelableArrayList(Intent.EXTRA_STREAM, uris);
		request.extras = extras;
		shareRequest.setValue(request);
	}

    /**
     * Opens the first selected item for editing through CreateLandscapeController and closes
     * action mode; the selection list itself is not cleared here.
     */
    public void edit() {
	    LandscapeItem item = selectedLandscapes.get(0);
        createController.onLandscapeClicked(item);
        hideActionMode();
    }

    /**
     * Sends the first selected item to CreateLandscapeController.onCropRequested, then closes
     * action mode.
     */
    public void showInfo() {
	    LandscapeItem item = selectedLandscapes.get(0);
        createController.onCropRequested(item);
        hideActionMode();
    }

    public void setDeleteRequest(MutableLiveData<DialogState> deleteRequest) {
		this.deleteRequest = deleteRequest;
	}

	public void setActionModeState(MutableLiveData<ActionModeState> actionModeState) {
		this.actionModeState = actionModeState;
	}

	public void setItemChangeEvent(MutableLiveData<LandscapeChange> changeEvent) {
		this.itemChangeEvent = changeEvent;
	}

	public void setLoadingState(MutableLiveData<LoadState> loadingState) {
		this.loadingState = loadingState;
	}

	public void setShareRequest(MutableLiveData<IntentRequest> shareRequest) {
		this.shareRequest = shareRequest;
	}

	public void setLandscapeMap(Map<String, LandscapeCardData> landscapeMap) {
		this.landscapeMap = landscapeMap;
	}

	/**
	 * Unchecks each selected item and posts a change at its current index in its card, then
	 * empties the list and closes action mode; each item's source must be a key of landscapeMap.
	 */
	public void clearSelection() {
		ListUtils.forEach(selectedLandscapes, new ListUtils.ItemAction<LandscapeItem>() {
			@Override
			public void run() {
				item.isChecked = false;
				LandscapeCardData landscapeData = landscapeMap.get(item.source);
				LandscapeChange change = new LandscapeChange();
				change.categoryId = item.source;
				change.position = landscapeData.items.indexOf(item);
				// Reports the item as changed with selected set; the cleared isChecked flag tells
				// observers it is now unselected.
				change.selected = true;
				itemChangeEvent.setValue(change);
			}
		});
		selectedLandscapes.clear();
		actionModeState.setValue(new ActionModeState(false));
	}

    public void setCreateController(CreateLandscapeController createController) {
        this.createController = createController;
    }

	/**
	 * Called when the share request returns; resultCode and data are not inspected, so any outcome
	 * clears loading and closes action mode.
	 */
	public void onActivityResult(int resultCode, Intent data) {
		loadingState.setValue(new LoadState(false));
		actionModeState.setValue(new ActionModeState(false));
	}
}
