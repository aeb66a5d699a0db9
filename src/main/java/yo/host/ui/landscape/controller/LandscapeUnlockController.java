/*
 * Runs a two-step unlock of a landscape item: startUnlock stores the item and shows the unlock
 * dialog, and completeUnlock later marks it purchased and records the unlock in its local info.
 * The dialog and loading LiveData must be injected before use, and unlocked ids are published once
 * each through a SingleLiveEvent.
 */
package yo.host.ui.landscape.controller;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.os.Handler;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.time.Time;

import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.viewmodel.SingleLiveEvent;
import yo.host.ui.landscape.viewmodel.state.DialogState;
import yo.host.ui.landscape.viewmodel.state.LoadState;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

public class LandscapeUnlockController {

	private Handler handler = Engine.getInstance().getHandler();
	private LandscapeOrganizerArgs landscapeArgs;
	private MutableLiveData<DialogState> unlockDialog;
	private MutableLiveData<LoadState> loadingState;
	private MutableLiveData<LoadState> closeState;
	/**
	 * Item waiting between startUnlock and completeUnlock; a second startUnlock replaces it.
	 */
	private LandscapeItem pendingLandscape;
	private MutableLiveData<String> unlockedLandscapeId = new SingleLiveEvent<>();

	public void dispose() {

	}

	public void startUnlock(LandscapeItem landscape) {
		pendingLandscape = landscape;
		unlockDialog.setValue(new DialogState(true));
	}

	public void showLoading() {
		loadingState.setValue(LoadState.LOADING);
	}

	/**
	 * Without a pending item this does nothing, and clearing it afterwards means a repeated call
	 * can't unlock twice.
	 */
	public void completeUnlock() {
		if (pendingLandscape == null) return;

		pendingLandscape.isPurchased = true;
		unlockLandscape(pendingLandscape.landscapeId);
		pendingLandscape = null;
	}

	/**
	 * Always returns false; nothing is checked.
	 */
	public boolean canUnlock() {
		return false;
	}

	/**
	 * Creates the collection entry and its local info when missing, stamps the unlock time, clears
	 * the new flag and notifies collection listeners before publishing the id.
	 */
	private void unlockLandscape(String landscapeId) {
		Debug.log("LandscapeUnlockController", "unlockLandscape: %s", landscapeId);
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo landscapeInfo = collection.get(landscapeId);
		if (landscapeInfo == null) {
			landscapeInfo = new LandscapeInfo(Uri.parse(landscapeId));
			collection.put(landscapeInfo);
		}
		LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();
		if (localInfo == null) {
			localInfo = new LocalLandscapeInfo(landscapeId);
			landscapeInfo.setLocalInfo(localInfo);
		}

		localInfo.setUnlockTimestamp(Time.now());
		localInfo.setNew(false);

		LandscapeInfoCollection.geti().dispatchLocalInfoChange();
		unlockedLandscapeId.setValue(landscapeId);
	}

	public void setLandscapeArgs(LandscapeOrganizerArgs landscapeArgs) {
		this.landscapeArgs = landscapeArgs;
	}

	public void setUnlockDialog(MutableLiveData<DialogState> unlockDialog) {
		this.unlockDialog = unlockDialog;
	}

	public void setLoadingState(MutableLiveData<LoadState> loadingState) {
		this.loadingState = loadingState;
	}

	public void setCloseState(MutableLiveData<LoadState> closeState) {
		this.closeState = closeState;
	}

	public LiveData<String> getUnlockedLandscapeId() {
		return unlockedLandscapeId;
	}

}
