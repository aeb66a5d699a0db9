/*
 * Shows landscapes as a vertical list of category rows, each row holding its own horizontal list
 * of thumbnails, and turns the state published by an activity-scoped LandscapeOrganizerViewModel
 * into views, dialogs, an action mode, rewarded video and outgoing intents. doCreateView builds
 * the lists, subscribes to the view model's streams, then starts the view model and asks it to
 * reload. Clicks in rows, menus and dialogs go back to the view model as calls rather than being
 * handled here. Intents are dispatched by request code, and their results and permission results
 * are handed back to the view model. Bound rows register their inner lists in two maps, by
 * category id and by row position, which thumbnail refreshes, item changes and scroll requests
 * look up later.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.collection.ListUtils;
import rs.lib.geom.Size;
import rs.lib.locale.Strings;
import rs.lib.util.DisplayUtil;

import yo.app.R;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.ui.landscape.thumb.ThumbnailLoader;
import yo.host.ui.landscape.thumb.ThumbnailSizer;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.state.ActionModeState;
import yo.host.ui.landscape.viewmodel.state.DialogRequest;
import yo.host.ui.landscape.viewmodel.state.DialogState;
import yo.host.ui.landscape.viewmodel.state.ErrorMessage;
import yo.host.ui.landscape.viewmodel.state.IntentRequest;
import yo.host.ui.landscape.viewmodel.state.LoadState;
import yo.host.ui.landscape.viewmodel.state.ScrollTarget;
import yo.host.ui.landscape.viewmodel.state.ui.HeaderState;
import yo.host.ui.landscape.viewmodel.state.ui.LandscapeChange;
import yo.host.ui.landscape.viewmodel.state.ui.NearPrompt;
import yo.host.ui.landscape.viewmodel.state.ui.OpenRequest;
import yo.lib.android.BaseFragment;
import yo.lib.android.support.FileIntents;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.ui.hint.HintAnimation;
import yo.lib.skyeraser.ui.view.ProgressView;

public class LandscapeOrganizerFragment extends BaseFragment {

	// widget
	private View topSection;
	/**
	 * Outer vertical list with one row per category; its layout freezes while an inner list
	 * scrolls.
	 */
	private RecyclerView categoriesList;
    /**
     * Kept as a field so scrollToCategory can scroll with an offset, which plain
     * RecyclerView.scrollToPosition cannot do.
     */
    private LinearLayoutManager layoutManager;
	/**
	 * Starts with an empty list and gets the view model's landscapes each time the ready stream
	 * fires.
	 */
	private CategoryAdapter categoryAdapter;
	// state
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Set in onCreateActionMode rather than from startSupportActionMode's return value, and
     * cleared when the view model reports selection mode inactive.
     */
    private ActionMode actionMode;
    /**
     * Non-null only while an unlock dialog is showing; the dialog's dismiss listener and
     * updateUnlockDialog both clear it.
     */
    private AlertDialog unlockDialog;
    /**
     * Key icon for locked nearby items, shared by all item views and tinted once in doCreateView.
     */
    private Drawable keyDrawable;
    /**
     * Looked up in the activity, not in this fragment's layout, so the progress overlay belongs to
     * the hosting activity.
     */
    private ProgressView progressView;
    /**
     * Created lazily on the first active item-load state, reused afterwards, and disposed in
     * doDestroy.
     */
    private RewardedVideoWithFallbackController rewardedVideo;
    /**
     * Only the latest requester is kept; each new dialog request replaces it, and permission
     * results go to it alone.
     */
    private PermissionRequester permissionRequest;
    /**
     * Square thumbnail edge in pixels, used for the loader's target size, item view size, scroll
     * offsets and fitsOnScreen.
     */
    private int itemSize;
	/**
	 * Restore button of the most recently bound expanded category, set from
	 * CategoryViewHolder.bind; null until such a row binds.
	 */
	private Button restoreButton;

	/**
	 * Inner lists keyed by category id, written on every row bind, so the last row bound for an id
	 * wins.
	 */
	private Map<String, RecyclerView> categoryLists = new HashMap<>();
	/**
	 * Inner lists keyed by the outer row position at bind time; scrollToItem looks rows up here.
	 */
	private SparseArray<RecyclerView> itemLists = new SparseArray<>();

    /**
     * Loads thumbnails into item views and reports each finished one by item and position, which
     * the change listener turns into a row refresh.
     */
    private ThumbnailLoader thumbnailLoader;

    /**
     * Taken from the activity's ViewModelProvider, so it outlives this fragment's views and is
     * shared with anything else asking that activity for the same class.
     */
    private LandscapeOrganizerViewModel viewModel;

    @Override
	public View doCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.landscape_organizer_layout, container, false);

		// The progress view lives in the activity layout, so this lookup depends on the host
		// activity providing it.
		progressView = getActivity().findViewById(R.id.progress_view);
		topSection = root.findViewById(R.id.top_section);

		// Computed once per view creation; a rotation recreates the view and recomputes it.
		itemSize = ThumbnailSizer.computeThumbSize(getActivity());

		thumbnailLoader = new ThumbnailLoader(getActivity());
        // Thumbnails are decoded to a square of itemSize, the same size item views get in
        // createItemViewHolder.
        thumbnailLoader.setTargetSize(new Size(itemSize, itemSize));
        // addOnce means only the first loaded event marks nearby landscapes as seen; later loads
        // do not call the view model again.
        thumbnailLoader.loadedEvents.addOnce(event -> viewModel.markNearSeen());
        thumbnailLoader.changeEvents.add(event -> {
			ThumbnailLoader.ThumbChangeEvent changeEvent = (ThumbnailLoader.ThumbChangeEvent) event;
			int position = changeEvent.position;
			LandscapeItem item = changeEvent.landscape;
			// The lookup uses the item's source while bind stores lists by category id, so the
			// refresh only lands when those two values match.
			RecyclerView list = categoryLists.get(item.source);
			// A row that is not bound yet has no list here; the event is logged and dropped, and
			// the row shows the thumbnail when it binds later.
			if (list == null) {
				Debug.log("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", item.source);
				return;
			}
			// Only the one item at the loader's reported position is rebound, not the whole row.
			list.getAdapter().notifyItemChanged(position);
		});

		categoriesList = root.findViewById(R.id.categories_list);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		categoriesList.setLayoutManager(layoutManager);

		// Nested scrolling lets the vertical list take part in nested scrolls with the layout
		// around it.
		categoriesList.setNestedScrollingEnabled(true);
        categoryAdapter = new CategoryAdapter(Collections.emptyList());
        categoriesList.setAdapter(categoryAdapter);

        // The view model comes from the activity scope before any observer is registered, because
        // every observer below calls into it.
        viewModel = ViewModelProviders.of(getActivity()).get(LandscapeOrganizerViewModel.class);
        viewModel.getLoadState().observe(this, state -> {
			// A null state is ignored; an active state shows progress with its text, and any other
			// state hides it.
			if (state==null) return;
			if (state.active) {
				showProgress(state);
				return;
			}
			hideProgress();
		});

        viewModel.getHeaderState().observe(this, state -> setTopSectionVisible(state));

		viewModel.getReady().observe(this, ready -> {
			// The ready value itself is not read; each emission reloads the whole category list
			// from the view model's current landscapes.
			categoryAdapter.categories = viewModel.getLandscapes().getValue();
			categoryAdapter.notifyDataSetChanged();
		});

		viewModel.getOpenRequest().observe(this, request -> sendResult(request));

		viewModel.getSelectionMode().observe(this, state -> this.updateActionMode(state));

		viewModel.getItemChanges().observe(this, hint -> refreshItem(hint));

		viewModel.getNearPrompt().observe(this, prompt -> refreshCategory(prompt));

		viewModel.getDialogRequests().observe(this, request -> startPermissionRequest(request));

		viewModel.getIntentRequests().observe(this, event -> dispatchCommand(event));

		viewModel.getMessages().observe(this, message -> showError(message));

		// Scrolling is posted so it runs after the list has laid out any rows just bound, rather
		// than inside the observer call.
		viewModel.getSelectedIndex().observe(this, index -> categoriesList.post(() -> scrollToCategory(index)));

		viewModel.getScrollTarget().observe(this, target -> categoriesList.post(() -> scrollToCategoryItem(target)));

		viewModel.getRestoring().observe(this, restoring -> showButtonHint(restoring));

		viewModel.getUpdateState().observe(this, state -> updateUnlockDialog(state));

		viewModel.getItemLoadState().observe(this, state -> showRewardedVideo(state));

		viewModel.getDeleteConfirmState().observe(this, state -> showDeleteConfirmDialog(state));

        // mutate gives this drawable its own state, so the tint below does not change other users
        // of the same icon resource.
        keyDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_key_24dp)).mutate();
        DrawableCompat.setTint(keyDrawable, 0xC1FFFFFF);

        // Start gets the fragment's arguments and any saved state before reloadLandscapes; on
        // recreation this pairs with saveState in onSaveInstanceState.
        viewModel.start(getStartArguments(), savedInstanceState);

        viewModel.reloadLandscapes();

		// Child fragments are added only on first creation; after recreation the child
		// FragmentManager restores them, so adding again would stack duplicates.
		if (savedInstanceState == null) {
            LandscapeTopSectionFragment topSectionFragment = new LandscapeTopSectionFragment();
            // commitAllowingStateLoss lets the transaction run even if state was already saved,
            // accepting that it may be lost.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.speed_dial_section,new SpeedDialFragment())
                    .replace(R.id.top_section, topSectionFragment)
                    .commitAllowingStateLoss();
        }

		// Preload ads
		if (Host.getInstance().getModel().getAdsModel().isEnabled() && !rs.lib.DeviceInfo.isTv && !HostModel.adsDisabled) {
			RewardedVideoOwner rewardedVideoOwner = Host.getInstance().getRewardedVideoOwner();
			// Each ad owner is loaded only when it is neither loading nor loaded, so repeated view
			// creation does not start a second request.
			if (!rewardedVideoOwner.isLoading() && !rewardedVideoOwner.isLoaded()) {
				rewardedVideoOwner.load();
			}
			AdmobInterstitialOwner interstitialOwner = Host.getInstance().getInterstitialOwner();
			if (!interstitialOwner.isLoading() && !interstitialOwner.isLoaded()) {
				interstitialOwner.load();
			}
		}

        return root;
	}

	@Override
	public void doDestroy() {
		// The loader is disposed first; the rewarded video controller is disposed only if one was
		// ever created and then cleared so it is not reused.
		thumbnailLoader.dispose();
		if (rewardedVideo != null) {
            rewardedVideo.dispose();
            rewardedVideo = null;
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results go to the most recent requester only; with no request made yet they are just
		// passed to the superclass.
		if (permissionRequest != null) permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All activity results go to the view model, which matches them to the request codes used
        // in dispatchCommand.
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    private void dispatchCommand(IntentRequest command) {
        // Each request code selects one intent builder and all of them start an activity under
        // that same code; codes 7 and 8 both open a landscape in the sky eraser, and unlisted
        // codes do nothing.
        switch (command.requestCode) {
            case 2:
                captureImage(command);
                return;
            case 3:
                pickPhoto(command.requestCode);
                return;
            case 4:
                browseFiles(command);
                return;
            case 5:
                openSkyEraserProperties(command);
                return;
            case 6:
                shareLandscape(command);
                return;
            case 7:
            case 8:
                openSkyEraserLandscape(command);
                return;
            case 9:
                openSkyEraserNewPhoto(command);
            default:
                return;
        }
    }

    @Override
    public void onResume() {
		super.onResume();
		// The controller is told about resume before the view model, and only when one exists.
		if (rewardedVideo != null) {
            rewardedVideo.onActivityResume();
        }
		// Called on every resume, including the first.
		viewModel.onOverlayOpen();
	}

	@Override
	public void onPause() {
		// The controller hears about the pause before the superclass runs its own pause handling.
		if (rewardedVideo != null) {
			rewardedVideo.onActivityPause();
		}
		super.onPause();
	}

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // State is written through the view model, and doCreateView hands it back to
        // viewModel.start.
        viewModel.saveState(outState);
    }

    @Override
    public boolean doBackPressed() {
		// Back is consumed only when the view model handles it; otherwise the host handles it.
		if (viewModel.onBack()) return true;
		return false;
	}

	private void setTopSectionVisible(HeaderState state) {
		topSection.setVisibility(state.visible ? View.VISIBLE : View.GONE);
	}

    private void showDeleteConfirmDialog(DialogState state) {
        // A null or hidden state shows nothing; a hidden state does not dismiss a dialog already
        // on screen.
        if (state == null || !state.visible) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(state.message);
        // Only the positive button reaches the view model; No and cancel just close the dialog.
        builder.setPositiveButton(Strings.get("Yes"), (dialog, whichButton) -> viewModel.onDeleteConfirmed());
        builder.setNegativeButton(Strings.get("No"), (dialog, whichButton) -> {
            // Do nothing.
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnCancelListener(dialog -> {

        });
        alertDialog.show();
    }


    /**
     * Only an active state shows the video; an inactive one leaves any running controller alone.
     */
    private void showRewardedVideo(LoadState state) {
		if (state == null) return;
		if (state.active) {
			if (rewardedVideo == null) {
				rewardedVideo = new RewardedVideoWithFallbackController(getActivity());
                // The listener is added once, when the controller is created, so repeated shows do
                // not stack listeners.
                rewardedVideo.onFinish.add(event -> {
					RewardedVideoWithFallbackController.FinishEvent e = (RewardedVideoWithFallbackController.FinishEvent) event;
					// The selection is committed only after a successful finish; a failed or
					// skipped video leaves it uncommitted.
					if (e.success) viewModel.commitSelection();
				});
			}
			rewardedVideo.show();
			return;
		}
	}

	private void updateUnlockDialog(DialogState state) {
        if (state == null) return;
        // Visible shows a new dialog; hidden dismisses the current one if any and clears the
        // field.
        if (state.visible) {
            showUnlockDialog();
            return;
        } else if (unlockDialog != null) {
            unlockDialog.dismiss();
        }
        unlockDialog = null;
	}

	private void showUnlockDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Strings.get("Unlock landscape"));

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.unlock_landscape_dialog, null);
		Button buttonInterstitial = view.findViewById(R.id.watch_interstitial);
		buttonInterstitial.setText(Strings.get("Watch now"));
        buttonInterstitial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The watch button calls cancelSelection on the view model, which decides what
                // happens next.
                viewModel.cancelSelection();
			}
		});
		TextView textInterstitial = view.findViewById(R.id.watch_interstitial_text);
		// The day count comes from the remote config value and is put into placeholder {0} of the
		// localized text.
		textInterstitial.setText(Strings.format("Watch a short video to unlock the landscape for {0} days", new String[]{"" + Host.getInstance().getRemoteConfig().getValue("landscape_unlock_timeout_days")}));

		Button buttonInstall = view.findViewById(R.id.install_full_version);
		buttonInstall.setText(Strings.get("Get Full Version"));
        buttonInstall.setOnClickListener(v -> viewModel.openLandscapeDownloads());

		TextView textInstall = view.findViewById(R.id.install_full_version_text);
		textInstall.setText(Strings.get("All the landscapes available in Full Version of YoWindow"));
		builder.setView(view);

		AlertDialog dialog = builder.create();
		// Clearing the field on dismiss means a dialog closed by the user is not dismissed again
		// by updateUnlockDialog.
		dialog.setOnDismissListener(dismissed -> unlockDialog = null);
		dialog.show();
		// The field is set after show, so updateUnlockDialog can later dismiss this instance.
		unlockDialog = dialog;
	}

	private void showButtonHint(boolean restoring) {
        // Nothing happens until an expanded category row has bound a restore button, or while that
        // button is not visible.
        if (restoreButton == null) return;
        if (restoreButton.getVisibility() != View.VISIBLE) return;
        // The hint animation plays only when restoring is false.
        if (!restoring) {
            new HintAnimation(restoreButton).start();
        }
	}

    private void shareLandscape(IntentRequest command) {
		String shareTitle = Strings.get("Share");
		String subject = Strings.get("YoWindow Weather") + " | " + Strings.get("Landscape");
		String text = Strings.get("YoWindow Weather app required to open the landscape.") + "\n" + Strings.get("Download YoWindow Weather") + " https://download.example/app\n";
		String html = Strings.get("YoWindow Weather app required to open the landscape.") + "\n<br/><a href=\"https://download.example/app\">Download YoWindow Weather</a>\n<br/>";

		Intent intent = new Intent();
		// The command's extras go in first, so the action, subject, type, texts and flags set
		// below take precedence over keys with the same names.
		intent.putExtras(command.extras);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.setType("application/yowindow");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
		// FLAG_ACTIVITY_NEW_TASK is added to any flags already on the intent, not written over
		// them.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Wrapped in a chooser with the localized title; the result comes back through
		// onActivityResult under the command's request code.
		startActivityForResult(Intent.createChooser(intent, shareTitle), command.requestCode);
	}

	private void browseFiles(IntentRequest command) {
		Intent intent = FileIntents.createBrowseIntent();
		startActivityForResult(intent, command.requestCode);
	}

	private void captureImage(IntentRequest command) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no activity can take a capture intent the request is dropped without a message or a
		// result.
		if (intent.resolveActivity(getActivity().getPackageManager()) == null) return;
		// The camera writes its picture to the URI the view model supplied rather than returning
		// it in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, command.uri);
		startActivityForResult(intent, command.requestCode);
	}

    private void openSkyEraserProperties(IntentRequest command) {
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		// The three sky eraser builders differ only in action; each passes the command's URI as
		// data.
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
		intent.setData(command.uri);
		startActivityForResult(intent, command.requestCode);
	}

    private void openSkyEraserLandscape(IntentRequest command) {
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE");
		intent.setData(command.uri);
		startActivityForResult(intent, command.requestCode);
	}

	private void openSkyEraserNewPhoto(IntentRequest command) {
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(command.uri);
		// Only the new-photo request forwards the command's extras.
		intent.putExtras(command.extras);
		startActivityForResult(intent, command.requestCode);
	}

	private void pickPhoto(int requestCode) {
		final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent chooserIntent = Intent.createChooser(intent, Strings.get("Photo source"));
		// The chooser wraps a gallery pick and passes cameraIntents as initial intents; the picked
		// image comes back under requestCode.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
		startActivityForResult(chooserIntent, requestCode);
	}

	private void showError(ErrorMessage message) {
		// Text and duration both come from the view model's message.
		Toast.makeText(getActivity(), message.text, message.duration).show();
	}

    private void startPermissionRequest(DialogRequest request) {
        // The view model hears only about a granted permission, with the request's code; the
        // second callback is null.
        permissionRequest = new PermissionRequester(this, request.requestCode, () -> viewModel.onPermissionGranted(request.requestCode), null, request.permission, request.message);
        permissionRequest.requestPermission();
	}

	private void refreshItem(LandscapeChange change) {
        // Lists are looked up by the category id that bind registered.
        RecyclerView list = categoryLists.get(change.categoryId);
        // a change (selected) takes priority over removed; when neither is set nothing is refreshed.
        if (change.selected) {
			list.getAdapter().notifyItemChanged(change.position);
		} else if (change.removed) {
			list.getAdapter().notifyItemRemoved(change.position);
		}
    }

    private void refreshCategory(NearPrompt prompt) {
        RecyclerView list = categoryLists.get(prompt.categoryId);
        // A row not bound yet (scrolled out of sight) gets the category's items when it binds.
        if (list == null) return;
        // The category with the prompt id must exist in the current landscape list.
        LandscapeCardData category = ListUtils.find(viewModel.getLandscapes().getValue(), new ListUtils.ListFinder<LandscapeCardData>() {
            @Override
            protected boolean matches() {
                return item.categoryId.equals(prompt.categoryId);
            }
        });
        LandscapeItemAdapter adapter = (LandscapeItemAdapter) list.getAdapter();
        // setItems calls notifyDataSetChanged, so the whole row rebinds with the category's new
        // items.
        adapter.setItems(category.items);
    }

    private void updateActionMode(ActionModeState state) {
		// Inactive finishes any running mode; active with no mode starts one; active with a
		// running mode invalidates it so onPrepareActionMode runs again.
		if (!state.active) {
            if (actionMode != null) actionMode.finish();
            actionMode = null;
			return;
		}

		if (actionMode == null && state.active) {
            startActionMode(state);
			return;
		}

		if (actionMode != null && state.active) {
            actionMode.invalidate();
		}
	}

    private void startActionMode(ActionModeState state) {
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.user_landsacpes_action_menu, menu);
                // The field is set here because this callback is the first point where the started
                // mode is passed in.
                actionMode = mode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				MenuItem item;
				item = menu.findItem(R.id.action_edit);
				MenuItem propsMenu = menu.findItem(R.id.action_props);
				MenuItem share = menu.findItem(R.id.action_share);

				// Menu visibility comes from the state object passed to startActionMode, which
				// this callback keeps.
				item.setVisible(state.editEnabled);
				propsMenu.setVisible(state.infoEnabled);
				share.setVisible(state.shareEnabled);
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Delete returns true; share, edit and properties call the view model and return
				// false.
				if (item.getItemId() == R.id.action_delete) {
					viewModel.onDeleteClicked();
					return true;
				} else if (item.getItemId() == R.id.action_share) {
                    viewModel.onShareClicked();
				} else if (item.getItemId() == R.id.action_edit) {
                    viewModel.onEditClicked();
				} else if (item.getItemId() == R.id.action_props) {
                    viewModel.onPropertiesClicked();
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
                // The view model hears when the mode ends, including when the system closes it.
                viewModel.onActionModeDestroyed();
			}
		});
	}

    private void scrollToCategoryItem(ScrollTarget state) {
        // The outer row is scrolled first so the row holding the target can be found in itemLists
        // afterwards.
        scrollToCategory(state.categoryPosition);
        scrollToItem(state.categoryPosition, state.itemPosition);
	}

	private void scrollToCategory(int position) {
		Debug.log("LandscapeOrganizerFragment", "scrollToCategory: %d", position);
		// Position 0 and negative positions scroll to the top with no offset.
		if (position <= 0) {
            categoriesList.scrollToPosition(0);
			return;
		}

        // Other rows are placed itemSize/2 pixels below the top; with itemSize 300 the row starts
        // 150 pixels down.
        layoutManager.scrollToPositionWithOffset(position, itemSize / 2);
	}

	private void scrollToItem(int categoryPosition, int itemPosition) {
		Debug.log("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", categoryPosition, itemPosition);
		// Row 0 skips scrolling when the item fits on screen; other rows skip for items 0 and 1.
		if (categoryPosition == 0 ? fitsOnScreen(itemPosition) : itemPosition < 2) return;
		RecyclerView list = itemLists.get(categoryPosition);
		if (list == null) {
			Debug.log("LandscapeOrganizerFragment", "scrollToItem: list NOT found!");
			return;
		}

		// The last item is scrolled to without an offset; other items get an offset of half an
		// item, so with itemSize 301 the item starts 151 pixels in.
		if (itemPosition == list.getAdapter().getItemCount() - 1) {
			list.scrollToPosition(itemPosition);
		} else {
			LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
			layout.scrollToPositionWithOffset(itemPosition, Math.round(itemSize / 2.f));
		}
	}

	private boolean fitsOnScreen(int position) {
		// Uses the first element of DisplayUtil.getScreenSize: with 1080 and itemSize 300, 1080 /
		// 300 is 3 in integer division, times 2 gives 6, so positions 0 to 5 fit.
		return position + 1 <= DisplayUtil.getScreenSize(getActivity())[0] / itemSize * 2;
	}

	private void sendResult(OpenRequest request) {
		Intent intent = new Intent();
		// The request fills the intent, then its code and the intent go to setResult.
		request.fillIntent(intent);
		setResult(request.code, intent);
	}

	private void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	private void showProgress(LoadState state) {
		progressView.setVisibility(View.VISIBLE);
		String defaultText = Strings.get("Please wait...");
		// An empty or null text falls back to the localized wait message.
		String text = !TextUtils.isEmpty(state.text) ? state.text.toString() : defaultText;
		progressView.setText(text);
	}

	/**
	 * Adapter for the outer list, one row per category; the list comes from the view model, so it
	 * must be replaced, not edited in place.
	 */
	private class CategoryAdapter extends RecyclerView.Adapter {
        private List<LandscapeCardData> categories;

		public CategoryAdapter(List<LandscapeCardData> categories) {
			this.categories = categories;
		}

		@Override
		public int getItemViewType(int position) {
			LandscapeCardData category = categories.get(position);
			// Rows of the category with id native get view type 1, which becomes a horizontal
			// grid; all others get type 0, a single horizontal line.
			return category.categoryId.equals("native") ? 1 : 0;
		}

		@NonNull
		@Override
		public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
		}

		@NonNull
		public CategoryViewHolder createCategoryViewHolder(@NonNull ViewGroup parent, int viewType) {
			boolean isGrid = viewType == 1;
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
			return new CategoryViewHolder(view, isGrid);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindCategoryViewHolder((CategoryViewHolder) holder, position);
		}

        public void bindCategoryViewHolder(@NonNull CategoryViewHolder holder, int position) {
			LandscapeCardData category = categories.get(position);
            holder.bind(position, category);
		}

		@Override
		public int getItemCount() {
			return categories.size();
		}
    }

    /**
     * Holds one category row; its layout manager is fixed at creation by view type, while title,
     * buttons and items change on each bind.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final Button restoreButton;
        private final Button editButton;
        private final RecyclerView list;

        public CategoryViewHolder(View view, boolean isGrid) {
            super(view);
            title = view.findViewById(R.id.title);
            restoreButton = view.findViewById(R.id.restore_button);
            editButton = view.findViewById(R.id.edit_button);
            list = view.findViewById(R.id.list);

            RecyclerView.LayoutManager listLayout;
            if (isGrid) {
                Context context = view.getContext();
                int resOri = context.getResources().getConfiguration().orientation;
                boolean landscape = resOri == Configuration.ORIENTATION_LANDSCAPE;
                // In a horizontal grid the span count is the number of rows: 1 on a phone in
                // landscape orientation, 2 otherwise.
                int spanCount = rs.lib.DeviceInfo.isPhone && landscape ? 1 : 2;
                listLayout = new GridLayoutManager(context, spanCount, GridLayoutManager.HORIZONTAL, false);
            } else {
                listLayout = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
            }

            list.setLayoutManager(listLayout);
            // All inner lists share one pool, so item views scrolled out of one category can be
            // reused in another.
            list.setRecycledViewPool(recycledViewPool);
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The outer list is frozen while an inner list is dragged or settling and
                    // unfrozen once it is idle, so a sideways scroll does not move or lay out the
                    // vertical list.
                    categoriesList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            });
        }

        public void bind(int position, LandscapeCardData category) {
            Debug.log("CategoryViewHolder", "%s::bind: pos=%d, cat=%s", this, position, category.categoryId);
            title.setText(category.title);

            // The restore button is shown only for expanded categories; others hide it.
            restoreButton.setVisibility(category.isExpanded ? View.VISIBLE : View.GONE);
            if (category.isExpanded) {
                restoreButton.setText(Strings.get("Restore landscapes"));
                restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewModel.onRestoreLandscapesClicked();
                    }
                });

				// Stored on the fragment so showButtonHint can animate the last bound restore
				// button.
				LandscapeOrganizerFragment.this.restoreButton = restoreButton;
            }

            editButton.setVisibility(category.showEditButton ? View.VISIBLE : View.GONE);
            if (category.showEditButton) {
                Drawable editIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_edit_24dp_blu_v);
                editButton.setCompoundDrawablesWithIntrinsicBounds(editIcon, null,null, null);
                editButton.setText(Strings.get("Edit Landscape"));
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewModel.onEditLandscapeClicked();
                    }
                });
            }

            List<LandscapeItem> items = category.items;
            // A new adapter is made on every bind, so a recycled row always shows its current
            // category's items.
            LandscapeItemAdapter adapter = new LandscapeItemAdapter(items);

            // Both maps are updated before the adapter is set, so lookups find this list as soon
            // as the row is bound.
            itemLists.put(position, list);
            categoryLists.put(category.categoryId, list);

            list.setAdapter(adapter);
        }
	}

	/**
	 * Adapter for one category's items; setItems replaces the whole list and rebinds it.
	 */
	private class LandscapeItemAdapter extends RecyclerView.Adapter {
		private List<LandscapeItem> items;

		public LandscapeItemAdapter(List<LandscapeItem> items) {
			this.items = items;
		}

		@NonNull
		@Override
		public LandscapeItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
		}

		@NonNull
		public LandscapeItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);
			ViewGroup.LayoutParams lp = itemView.getLayoutParams();
			// Every item view is forced to an itemSize square, whatever the layout file says.
			lp.width = itemSize;
			lp.height = itemSize;
			// On TV items take focus in touch mode, so the focus listener in bind can mark the
			// current item.
			if (rs.lib.DeviceInfo.isTv) itemView.setFocusableInTouchMode(true);
			return new LandscapeItemViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((LandscapeItemViewHolder) holder, position);
		}

		public void bindItemViewHolder(@NonNull LandscapeItemViewHolder holder, int position) {
			holder.bind(position, items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public void setItems(List<LandscapeItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds one thumbnail cell; bind resets listeners and badges each time, because recycled views
	 * keep the last item's settings.
	 */
	private class LandscapeItemViewHolder extends RecyclerView.ViewHolder {
		private final TextView title;
		private final ImageView picture;
		private final View tint;
		private final View selector;
		private final ImageView lockedIcon;
		private final ImageView newLockedIcon;
		private final ImageView newIcon;

		public LandscapeItemViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.text);
			picture = itemView.findViewById(R.id.picture);
			tint = itemView.findViewById(R.id.tint);
			selector = itemView.findViewById(R.id.selector);

			lockedIcon = itemView.findViewById(R.id.iv_locked);
			newLockedIcon = itemView.findViewById(R.id.iv_new_locked);
            newIcon = itemView.findViewById(R.id.iv_new);
		}

        public void bind(int position, LandscapeItem item) {
            String url = item.thumbnailUrl;
            if (item.isVisible && !TextUtils.isEmpty(url)) {
                // A thumbnail is requested only for visible items with a non-empty URL; the
                // position lets the loader's change event refresh this cell.
                thumbnailLoader.loadThumbnail(itemView.getContext(), position, item, picture);
            }

            // The near icons are set only for nearby items; other items hide those a recycled view
            // may still show.
            if (item.isNearby) {
                // With isNew true and unlocked false the key icon and the new-locked badge show
                // and the plain new badge hides.
                NearLandscapeItem nearby = (NearLandscapeItem) item;
                boolean isNew = nearby.isNew;
                boolean unlocked = nearby.unlocked;
                lockedIcon.setVisibility(unlocked ? View.GONE : View.VISIBLE);
                if (!unlocked) lockedIcon.setImageDrawable(keyDrawable);
                newLockedIcon.setVisibility(isNew && !unlocked ? View.VISIBLE : View.GONE);
                newIcon.setVisibility(isNew && unlocked ? View.VISIBLE : View.GONE);
            } else {
                lockedIcon.setVisibility(View.GONE);
                newLockedIcon.setVisibility(View.GONE);
                newIcon.setVisibility(View.GONE);
            }
            // Unavailable items hide the title; available ones hide it only when the title is
            // empty.
            title.setVisibility(item.isAvailable ? View.VISIBLE : View.GONE);
            if (item.isAvailable) {
                String titleText = item.title;
                title.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
                title.setText(titleText);
            }
            // Clearing first drops the listeners of the item this view showed before.
            itemView.setOnLongClickListener(null);
            itemView.setOnFocusChangeListener(null);
            itemView.setOnClickListener(null);
            selector.setActivated(item.isSelected);
            // INVISIBLE keeps the tint's layout space, so checking an item does not move its other
            // views.
            tint.setVisibility(item.isChecked ? View.VISIBLE : View.INVISIBLE);

            itemView.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));

            // getAdapterPosition is read at click time, so the view model gets the item's current
            // position even after removals above it.
            itemView.setOnLongClickListener(view -> viewModel.onItemLongClick(getAdapterPosition(), item));

            itemView.setOnClickListener(view -> viewModel.onItemClick(getAdapterPosition(), item));
		}
	}

}
