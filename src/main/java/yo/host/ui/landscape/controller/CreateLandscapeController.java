/*
 * Turns landscape-organizer actions into IntentRequest, DialogRequest and ErrorMessage events for
 * the host screen to launch, and handles the activity results that come back. Gallery and camera
 * picks are forwarded as a REQUEST_OPEN_IN_SKYERASER request; editing and cropping post an
 * existing landscape id and, on return, drop the stale thumbnail and refresh the list.
 * onActivityResult dispatches purely on request code, so each request must be posted with the code
 * of the handler meant to receive it. photoUri, editedLandscapeId and the discovery flag survive
 * recreation through the save and restore methods, and setLandscapeArgs plus the LiveData setters
 * must run before any action.
 */
package yo.host.ui.landscape.controller;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.locale.Strings;

import yo.host.Host;
import yo.host.model.edition.EditionChecker;
import yo.host.model.data.LandscapeParams;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.PermissionRequester;
import yo.host.ui.landscape.list.LandscapeListViewModel;
import yo.host.ui.landscape.thumb.PicassoHolder;
import yo.host.ui.landscape.viewmodel.SingleLiveEvent;
import yo.host.ui.landscape.viewmodel.state.DialogRequest;
import yo.host.ui.landscape.viewmodel.state.ErrorMessage;
import yo.host.ui.landscape.viewmodel.state.IntentRequest;
import yo.host.ui.landscape.viewmodel.state.ui.LandscapeSelection;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.skyeraser.util.PhotoFileFactory;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class CreateLandscapeController {

	public static final int REQUEST_SHARE = 6;
	private static final String EXTRA_PHOTO_FILE_URI = "extra_photo_file_uri";
	private static final String EXTRA_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id";
	private static final String EXTRA_DISCOVERY_SHOWN = "extra_gallery_and_camera_buttons_discovery";
	/**
	 * Shared by the storage-permission dialog and the camera intent in openCamera;
	 * onActivityResult routes results with this code to handleCameraResult.
	 */
	public static final int REQUEST_FILE_PERMISSION = 2;
	private static final int REQUEST_GALLERY = 3;
	public static final int REQUEST_CROP_LANDSCAPE = 5;
	private static final int REQUEST_EDIT_LANDSCAPE = 7;
	private static final int REQUEST_SELECT_LANDSCAPE = 8;
    private static final int REQUEST_OPEN_IN_SKYERASER = 9;

    private final Context context;
    private LandscapeOrganizerArgs landscapeArgs;

    /**
     * SingleLiveEvent carrying the landscape saved by an edit or photo flow, exposed read-only
     * through getResultLiveData.
     */
    private MutableLiveData<LandscapeSelection> resultLiveData = new SingleLiveEvent<>();
	private MutableLiveData<DialogRequest> permissionRequest;
	private MutableLiveData<IntentRequest> intentRequest;
    private MutableLiveData<ErrorMessage> errorEvent;
	private LandscapeListViewModel repository;
	/**
	 * Id last sent out for edit or crop, kept so handleEditResult can remove that landscape's
	 * cached thumbnail.
	 */
	private String editedLandscapeId;
	/**
	 * Target of the pending camera capture; set by openCamera and cleared once handleCameraResult
	 * uses it.
	 */
	private Uri photoUri;
    private boolean discoveryButtonsShown;

    public CreateLandscapeController(Context context) {
        this.context = context;
    }

    /**
     * Request codes not listed, REQUEST_SHARE included, match no case and are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.log("CreateLandscapeController", "onActivityResult: reqeust=%d, result=%d, %s", requestCode, resultCode, data);
        switch (requestCode) {
		case REQUEST_GALLERY: {
			handleGalleryResult(resultCode, data);
			break;
		}
		case REQUEST_EDIT_LANDSCAPE:
		case REQUEST_CROP_LANDSCAPE:
			handleEditResult(resultCode, data);
			break;
		case REQUEST_SELECT_LANDSCAPE:
		case REQUEST_OPEN_IN_SKYERASER:
			handleLandscapeSaved(requestCode, resultCode, data);
			break;
        case REQUEST_FILE_PERMISSION:
            handleCameraResult(resultCode, data);
            break;
	}
    }

    /**
     * Only keys written by onSaveInstanceState are read back, so a photoUri or id that was null
     * when saved keeps its current value.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		Debug.log("CreateLandscapeController", "onRestoreInstanceState");
		if (savedInstanceState.containsKey(EXTRA_PHOTO_FILE_URI)) {
			photoUri = savedInstanceState.<Uri>getParcelable(EXTRA_PHOTO_FILE_URI);
		}
		if (savedInstanceState.containsKey(EXTRA_EDITED_LANDSCAPE_ID)) {
			editedLandscapeId = savedInstanceState.getString(EXTRA_EDITED_LANDSCAPE_ID, null);
		}
		discoveryButtonsShown = savedInstanceState.getBoolean(EXTRA_DISCOVERY_SHOWN, false);
	}

    public void onSaveInstanceState(Bundle outState) {
		Debug.log("CreateLandscapeController", "onSaveInstanceState");
		if (photoUri != null) {
			outState.putParcelable(EXTRA_PHOTO_FILE_URI, photoUri);
		}
		if(editedLandscapeId != null) {
			outState.putString(EXTRA_EDITED_LANDSCAPE_ID, editedLandscapeId);
		}
		outState.putBoolean(EXTRA_DISCOVERY_SHOWN, discoveryButtonsShown);
	}

    /**
     * Each resume posts a fresh gallery request.
     */
    public void onResume() {
        requestGallery();
    }

    /**
     * With read access to external storage the gallery opens at once; otherwise a permission
     * dialog is posted with REQUEST_FILE_PERMISSION.
     */
    public void onBrowseForPhoto() {
        Debug.log("CreateLandscapeController", "onBrowseForPhoto");
        boolean haveFilePermission = PermissionRequester.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (haveFilePermission) {
            requestGallery();
        }
        else {
            requestFilePermission();
        }
    }

    /**
     * The current landscape goes through the select flow, whose result is handled as a save; any
     * other item is sent for editing. A null current id means no item counts as current.
     */
    public void onLandscapeClicked(LandscapeItem item) {
        boolean itemIsCurrent = landscapeArgs.currentLandscapeId != null && item.landscapeId.equals(landscapeArgs.currentLandscapeId);

        if (itemIsCurrent) {
            editCurrentLandscape();
        }
        else {
            postIntent(item.landscapeId, REQUEST_EDIT_LANDSCAPE);
        }
    }

    public void onEditRequested() {
        editCurrentLandscape();
    }

    private void editCurrentLandscape() {
        if (landscapeArgs.currentLandscapeId == null) return;
        postIntent(landscapeArgs.currentLandscapeId, REQUEST_SELECT_LANDSCAPE);
    }

	/**
	 * Remembers the id before posting so the result handler can find it; the id string itself
	 * becomes the request Uri.
	 */
	private void postIntent(String landscapeId, int requestCode) {
        editedLandscapeId = landscapeId;
        IntentRequest request = new IntentRequest();
        request.requestCode = requestCode;
        request.uri = Uri.parse(landscapeId);
        intentRequest.setValue(request);
    }

	private void requestFilePermission() {
        DialogRequest request = new DialogRequest();
        request.visible = true;
        request.message = Strings.get("A permission required to open files");
        request.requestCode = REQUEST_FILE_PERMISSION;
        request.permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissionRequest.setValue(request);
    }

	private void requestGallery() {
        IntentRequest request = new IntentRequest();
        request.requestCode = REQUEST_GALLERY;
        intentRequest.setValue(request);
    }

	/**
	 * The analytics event is logged before the result checks, so cancelled picks are counted too.
	 * A picked Uri goes to openInSkyEraser without removing the source and not marked as a camera
	 * photo.
	 */
	private void handleGalleryResult(int resultCode, Intent data) {
        if (landscapeArgs.galleryAndCameraDiscovery) {
            Bundle bundle = new Bundle();
            Engine.getInstance().analytics.logEvent("lo_discovery_photo_selected", bundle);
        }
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;

		Uri uri = data.getData();
		openInSkyEraser(uri, false, false);
        discoveryButtonsShown = false;
    }

	/**
	 * Acts only on RESULT_OK with a data Uri and a true extra_has_changes flag. The thumbnail
	 * removed is the one for editedLandscapeId; user landscapes are then reloaded through the
	 * repository whether or not an id was remembered.
	 */
	private void handleEditResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null || data.getData() == null) return;
        boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
        if (!hasChanges) return;

        if (editedLandscapeId != null) {
            String newLandscapeId = data.getData().toString();
            String oldLandscapeId = newLandscapeId.equals(editedLandscapeId) ? newLandscapeId : editedLandscapeId;
            removeThumbnail(oldLandscapeId);
        }

        repository.refreshUserLandscapes();
    }

	/**
	 * Handles both the select flow and the photo save. Only RESULT_OK with param_landscape_updated
	 * true counts; then edition state is refreshed, the user property is set and any returned
	 * parameters are applied before the saved id is looked up.
	 */
	private void handleLandscapeSaved(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		boolean isUpdated = data.getBooleanExtra("param_landscape_updated", false);
		if (!isUpdated) {
			return;
		}

		EditionChecker.update();

		Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");

		applyIntentParams(data);

		String newLandscapeId = data.getData().toString();
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(newLandscapeId);
		String currentLandscapeId = landscapeArgs.currentLandscapeId;
		// an unknown id that differs from the current one makes the current landscape's thumb the one to remove
		boolean updateBoth = landscapeInfo == null && currentLandscapeId != null && newLandscapeId != null && !currentLandscapeId.equals(newLandscapeId);
		// Example: an unknown id that equals the current one, or an unknown id with no current id,
		// leaves nothing to refresh, so debug builds throw and other builds log a warning and
		// stop.
		boolean skipUpdateBoth = !updateBoth && landscapeInfo == null;
		if (skipUpdateBoth) {
			StringBuilder details = new StringBuilder();
			details.append("editedLandscapeId=").append(newLandscapeId);
			if (requestCode == REQUEST_SELECT_LANDSCAPE) {
				details.append("\n").append("currentLandscapeId=").append(currentLandscapeId);
			}
			String message = "landscapeInfo null: " + details.toString();
			if (Debug.enabled) {
				throw new RuntimeException(message);
			}
			Debug.warning("landscapeInfo null", details.toString());
			return;
		}

        // A known id has its own thumbnail dropped; in the updateBoth case the current landscape's
        // thumbnail goes instead. The new id is then published on resultLiveData either way.
        removeThumbnail(!updateBoth ? newLandscapeId : currentLandscapeId);
		LandscapeSelection selection = new LandscapeSelection();
		selection.landscapeId = newLandscapeId;
		selection.message = null;
		resultLiveData.setValue(selection);
	}

    /**
     * Deletes the cached thumbnail file and invalidates Picasso's cache for it, so the next load
     * reads the image again rather than a cached bitmap.
     */
    private void removeThumbnail(String landscapeId) {
    	LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		SkyEraserFiles skyEraserFiles = new SkyEraserFiles(context);
		File file = skyEraserFiles.getThumbnailFile(info);
        file.delete();
		PicassoHolder.getInstance().getPicasso().invalidate(file);
	}

	/**
	 * Reads the extra_params bundle sent back with a save into a new LandscapeParams; a missing
	 * extras bundle or a missing key leaves parameters untouched.
	 */
	private void applyIntentParams(Intent data) {
		if (data.getExtras() == null) {
			return;
		}

		if (!data.hasExtra("extra_params")) {
			return;
		}

		Bundle bundle = data.getBundleExtra("extra_params");
        LandscapeParams params = new LandscapeParams();
        params.apply(bundle);
	}

	public void openCamera() {
		Debug.log("CreateLandscapeController", "onOpenCamera");


		Uri photoUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Android 7+
			File photoFile = createPhotoFile();
			// A null file means creation failed; a short error toast is posted and no camera
			// request goes out.
			if (photoFile == null) {
				errorEvent.setValue(new ErrorMessage(Strings.get("Error"), Toast.LENGTH_SHORT));
				return;
			}

			photoUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", photoFile);
		}
		else {
			File photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			photoUri = Uri.fromFile(new File(photoPath, createPhotoFileName() + ".jpg"));
		}
		if (photoUri == null) {
			errorEvent.setValue(new ErrorMessage(Strings.get("Error"), Toast.LENGTH_SHORT));
			return;
		}
		this.photoUri = photoUri;

		IntentRequest request = new IntentRequest();
		request.requestCode = REQUEST_FILE_PERMISSION;
		request.uri = photoUri;
		intentRequest.setValue(request);
	}

	private File createPhotoFile() {
		return PhotoFileFactory.create(context, createPhotoFileName(), ".jpg");
	}

	/**
	 * The stamp has one-second resolution, so two captures in the same second share a base name.
	 */
	private String createPhotoFileName() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return "camera_landscape_" + timeStamp;
	}

	/**
	 * Camera output goes to openInSkyEraser with the source marked for removal and flagged as a
	 * camera photo; photoUri is cleared afterwards, so a later result with no new capture returns
	 * early.
	 */
	private void handleCameraResult(int resultCode, Intent data) {
		if (landscapeArgs.galleryAndCameraDiscovery) {
            Bundle bundle = new Bundle();
            Engine.getInstance().analytics.logEvent("lo_discovery_camera_result", bundle);
        }

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (photoUri == null) {
			return;
		}

		openInSkyEraser(photoUri, true, true);
		photoUri = null;
        discoveryButtonsShown = false;
	}

	/**
	 * Packs the current landscape parameters (when they produce a bundle) plus the source-removal,
	 * discovery and camera flags into the extras of a REQUEST_OPEN_IN_SKYERASER request; its
	 * result comes back to handleLandscapeSaved.
	 */
	public void openInSkyEraser(Uri contentUri, boolean removeSourceFile, boolean cameraPhoto) {
        if (landscapeArgs.galleryAndCameraDiscovery) {
            Bundle bundle = new Bundle();
            Engine.getInstance().analytics.logEvent("lo_discovery_open_photo_in_se", bundle);
        }


		Bundle extras = new Bundle();
		LandscapeParams params = new LandscapeParams();
		Bundle paramsBundle = params.toBundle();
		if (paramsBundle != null) {
			extras.putBundle("extra_params", paramsBundle);
		}
		extras.putBoolean("param_remove_source", removeSourceFile);
		// The discovery flag tells whether the organizer was opened in discovery mode.
		extras.putBoolean("discovery", landscapeArgs.galleryAndCameraDiscovery);
		extras.putBoolean("extra_is_camera_photo", cameraPhoto);

		IntentRequest request = new IntentRequest();
		request.requestCode = REQUEST_OPEN_IN_SKYERASER;
		request.extras = extras;
		request.uri = contentUri;
		intentRequest.setValue(request);
	}

	/**
	 * Same shape as postIntent but with REQUEST_CROP_LANDSCAPE, whose result handleEditResult
	 * treats as an edit.
	 */
	public void onCropRequested(LandscapeItem landscapeItem) {
		editedLandscapeId = landscapeItem.landscapeId;
		IntentRequest request = new IntentRequest();
		request.requestCode = REQUEST_CROP_LANDSCAPE;
		request.uri = Uri.parse(landscapeItem.landscapeId);
		intentRequest.setValue(request);
    }

    public void setRepository(LandscapeListViewModel repository) {
		this.repository = repository;
	}

	public void setPermissionRequest(MutableLiveData<DialogRequest> permissionRequest) {
		this.permissionRequest = permissionRequest;
	}

	public void setIntentRequest(MutableLiveData<IntentRequest> intentRequest) {
		this.intentRequest = intentRequest;
	}

    public void setErrorEvent(MutableLiveData<ErrorMessage> errorEvent) {
        this.errorEvent = errorEvent;
    }

	public LiveData<LandscapeSelection> getResultLiveData() {
		return resultLiveData;
	}

	/**
	 * Discovery buttons start shown only when the organizer was opened in discovery mode; a
	 * successful gallery or camera hand-off hides them.
	 */
	public void setLandscapeArgs(LandscapeOrganizerArgs landscapeArgs) {
		this.landscapeArgs = landscapeArgs;
        discoveryButtonsShown = landscapeArgs.galleryAndCameraDiscovery;
	}

    public boolean isDiscoveryShown() {
        return discoveryButtonsShown;
    }
}
