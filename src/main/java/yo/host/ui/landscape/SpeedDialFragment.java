/*
 * Drives the activity's speed-dial button and its highlight overlays from a
 * LandscapeOrganizerViewModel shared with the activity. The fragment returns no view and works on
 * the speed dial and overlay found in the activity layout. Fab state rebuilds the menu and opens
 * or closes it, while overlay state shows or tears down a showcase mask and highlight animations
 * around the button. A highlight on the menu's children starts after the menu toggles while the
 * overlay state reports fabOpened. Action clicks, main button clicks and toggle changes are all
 * sent back to the view model.
 */
package yo.host.ui.landscape;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import showcase.ui.view.core.ShowcaseListener;
import showcase.ui.view.core.ShowcaseView;
import yo.app.R;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.state.ui.FabState;
import yo.host.ui.landscape.viewmodel.state.ui.LocationDialogState;
import yo.lib.android.BaseFragment;
import yo.lib.skyeraser.ui.highlight.HighlightAnimation;

public class SpeedDialFragment extends BaseFragment {
    private LandscapeOrganizerViewModel viewModel;
    /**
     * Showcase mask over the speed dial, or null when none is shown; both updateLocationState and
     * the showcase's own dismissal callback clear it.
     */
    private ShowcaseView showcase;
    /**
     * Highlights on two of the speed dial's children, created by showChildEraserGroup; non-null
     * means that highlight is already running.
     */
    private EraserItemSet childEraserGroup;
    private SpeedDialView speedDial;
    /**
     * Highlight on the speed dial itself, created by showEraserOverlay and stopped by
     * dismissEraserThen.
     */
    private EraserItemSet fabEraserGroup;

    @Override
    public View doCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up in the activity rather than in an inflated layout, so the activity
        // layout must already contain speedDialOverlay and speedDial.
        SpeedDialOverlayLayout overlay = getActivity().findViewById(R.id.speedDialOverlay);

        viewModel = ViewModelProviders.of(getActivity()).get(LandscapeOrganizerViewModel.class);

        speedDial = getActivity().findViewById(R.id.speedDial);
        speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));

        // Set the overlay view
        speedDial.setOverlayLayout(overlay);
        // Set the click listener
        speedDial.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            @Override public boolean onActionSelected(SpeedDialActionItem actionItem) {
                // Each known action id is forwarded to its own view model handler; every branch,
                // unknown ids included, returns false.
                switch (actionItem.getId()) {
                    case R.id.device_gallery:
                        viewModel.onBrowsePhotoClicked();
                        return false;
                    case R.id.camera:
                        viewModel.onCameraClicked();
                        return false;
                    case R.id.browse:
                        viewModel.onBrowseFilesClicked();
                        return false;
                    default:
                        return false;
                }
            }
        });

        // Main button clicks only go to toggleFab; opening and closing the menu happen in
        // updateSpeedDial when a new fab state arrives.
        speedDial.getMainFab().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.toggleFab();
            }
        });

        speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean opened) {
                // Posting defers the child highlight to a later pass of the main loop, after this
                // callback returns, so showChildEraserGroup sees the speed dial's children as they
                // are then.
                if (isEraserPending()) {
                    speedDial.post(new Runnable() {
                        @Override
                        public void run() {
                            showChildEraserGroup();
                        }
                    });
                }

                viewModel.setMenuOpen(opened);
            }
        });

        viewModel.getFabState().observe(this, new Observer<FabState>() {
            @Override
            public void onChanged(@Nullable FabState fabState) {
                update(fabState);
            }

            private void update(@Nullable FabState fabState) {
                updateSpeedDial(fabState);
            }
        });

        viewModel.getOverlayState().observe(this, new Observer<LocationDialogState>() {
            @Override
            public void onChanged(@Nullable LocationDialogState state) {
                update(state);
            }

            private void update(@Nullable LocationDialogState state) {
                updateLocationState(state);
            }
        });

        viewModel.initFabState();

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onOverlayRefresh();
    }

    /**
     * True only when no child highlight exists yet and the current overlay state has fabOpened
     * set; a missing state counts as false.
     */
    private boolean isEraserPending() {
        if (childEraserGroup != null) return false; //eraser is already present

        LocationDialogState state = viewModel.getOverlayState().getValue();
        if (state == null) return false; //no state yet

        return state.fabOpened;
    }

    private void updateSpeedDial(FabState fabState) {
        // Visibility changes only for a non-null state, while a null or not-expanded state always
        // closes the menu and stops here.
        if (fabState != null) speedDial.setVisibility(fabState.visible ? View.VISIBLE : View.GONE);

        if (fabState == null || !fabState.expanded) {
            speedDial.close();
            return;
        }

        // Action items are rebuilt from scratch in gallery, camera, files order, each added only
        // when its flag is set; the files item gets a background color but no label.
        speedDial.clearActionItems();
        if (fabState.browseVisible) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.device_gallery, R.drawable.ic_photo_library)
                    .setLabel(fabState.galleryTitle)
                    .create());
        }

        if (fabState.cameraVisible) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.camera, R.drawable.ic_photo_camera)
                    .setLabel(fabState.cameraTitle)
                    .create());
        }

        if (fabState.filesEnabled) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.browse, R.drawable.ic_folder_white)
                    .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
                    .create());
        }

        // While the overlay is visible with fabOpened, the fab highlight is stopped first and the
        // menu opens only after its finish event. If no fab highlight exists, the method returns
        // without opening the menu.
        LocationDialogState dialogState = viewModel.getOverlayState().getValue();
        if (dialogState != null && dialogState.visible && dialogState.fabOpened) {
            if (fabEraserGroup != null) dismissEraserThen(new Runnable() {
                @Override
                public void run() {
                    speedDial.open(true);
                }
            });
            return;
        }

        speedDial.open(true);

    }

    /**
     * With no child highlight and a visible state, highlightFab starts the showcase and the fab
     * highlight, then returns. A null or invisible state stops the child highlight, hides the
     * showcase and dismisses the fab highlight. A visible state while a child highlight runs
     * changes nothing.
     */
    private void updateLocationState(LocationDialogState state) {
        if (childEraserGroup == null && state != null && state.visible) {
            if (state.highlightFab) {
                showLocationShowcase(null);
                showEraserOverlay();
            }
            else if (state.fabOpened) {
            }
            return;
        }

        if (state == null || !state.visible){
            if (childEraserGroup != null) {
                childEraserGroup.hideAll();
                childEraserGroup = null;
            }

            if (showcase != null) {
                showcase.hide();
                showcase = null;
            }

            dismissEraser();
            return;
        }
    }

    /**
     * Starts one highlight on the whole speed dial; a call while that highlight exists does
     * nothing.
     */
    private void showEraserOverlay() {
        if (fabEraserGroup != null) return; //already shown

        fabEraserGroup = new EraserItemSet();
        fabEraserGroup.eraserItems.add(new HighlightAnimation(speedDial));
        fabEraserGroup.showAll();
    }

    private void dismissEraser() {
        dismissEraserThen(null);
    }

    /**
     * Without a fab highlight the runnable runs at once. Otherwise it is attached to the first
     * highlight's onFinish event before the group is stopped and the field cleared, so it runs
     * when that event fires.
     */
    private void dismissEraserThen(final Runnable runnable) {
        if (fabEraserGroup == null) {
            if (runnable != null) runnable.run();
            return;
        }

        fabEraserGroup.eraserItems.get(0).onFinish.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (runnable != null) runnable.run();
            }
        });

        fabEraserGroup.hideAll();
        fabEraserGroup = null;
    }

    /**
     * Covers the screen with a grey mask around the speed dial, keeping the target touchable; any
     * touch dismisses the mask, after which the listener clears the showcase field. The runnable,
     * if given, runs once the mask is displayed; updateLocationState passes null.
     */
    private void showLocationShowcase(final Runnable runnable) {
        int grey = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
        showcase = new ShowcaseView.Builder(getActivity())
                .setTarget(speedDial)
                .setMaskColor(grey)
                .setDismissOnTouch(true)
                .setTargetTouchable(true)
                .setListener(new ShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(ShowcaseView showcaseView) {
                        Debug.log("SpeedDialFragment", "onShowcaseDisplayed");
                        if (runnable != null) {
                            runnable.run();
                        }
                    }

                    @Override
                    public void onShowcaseDismissed(ShowcaseView showcaseView) {
                        Debug.log("SpeedDialFragment", "onShowcaseDismissed");
                        showcase = null;
                    }
                })
                .build();

        showcase.show(getActivity());
    }


    /**
     * Highlights the second and third children from the end; with five children these are the
     * views at index 3 and index 2.
     */
    private void showChildEraserGroup() {
        int childCount = speedDial.getChildCount();

        childEraserGroup = new EraserItemSet();
        childEraserGroup.eraserItems.add(new HighlightAnimation(speedDial.getChildAt(childCount - 2)));
        childEraserGroup.eraserItems.add(new HighlightAnimation(speedDial.getChildAt(childCount - 3)));
        childEraserGroup.showAll();
    }

    /**
     * Groups highlight animations so they start and stop together.
     */
    private static class EraserItemSet {
        public List<HighlightAnimation> eraserItems = new ArrayList<>();

        public void showAll() {
            for (HighlightAnimation item:eraserItems) item.start();
        }

        public void hideAll() {
            for (HighlightAnimation item:eraserItems) item.stop();
        }
    }
}
