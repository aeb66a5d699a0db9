/*
 * Drives the radar map screen. doCreateView reads the intent extras (radar API, tile server
 * settings, location category), configures TileConfig, sets up the buy button and debug stats, and
 * enters the main scene. onStart requests the map asynchronously, and onMapReady centres the
 * camera, adds a marker and builds a TileOverlayController. That controller's events switch
 * between the main scene (1) and the loading scene (3), and its first period list builds the time
 * control bar. Moving the seek bar selects an index in the controller's period list, and a handler
 * loop that stops on the destroyed flag drives the demo frames and the debug stats.
 */
package yo.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.collection.ListUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.time.TimeFormatter;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.model.SubscriptionInfo;
import yo.host.ui.StoreLauncher;
import yo.lib.android.BaseFragment;
import yo.lib.android.util.ViewUtils;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;
import yo.radar.tile.RequestApi;
import yo.radar.tile.TileConfig;
import yo.radar.tile.TileLayer;
import yo.radar.tile.TileOverlayController;
import yo.radar.tile.TilePeriod;
import yo.radar.tile.utils.WeatherServiceUtils;
import yo.radar.tile.view.ControlActionListener;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TimeLineSeekBar;

public class RadarFragment extends BaseFragment {

    private final static String LOG_TAG = AppConfig.LOG_PREFIX + "::RadarFragment";

    /**
     * Set in onMapReady and cleared in onDestroyView. onStart asks for a map only while this is
     * false, so restarting without destroying the view does not build a second tile controller.
     */
    private boolean mapReady;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Created in onMapReady and disposed in onDestroyView. The click handlers and seek callbacks
     * dereference it directly, so they run only after the map is ready.
     */
    private TileOverlayController tileManager;
    private MapTouchInterceptView touchInterceptView;

    private ViewGroup sceneContainer;
    private ViewGroup additionalContent;

    /**
     * These values are used until doCreateView reads the intent. radarApi falls back to 1, and the
     * string fields stay null when their extras are absent.
     */
    private int radarApi = 1;
    private String baseUrl = null;
    private String networkId = null;
    private String contentProviderId = null;

    /**
     * Stays null until setupControlBar or setupTimeline assigns it, which is why onStop and the
     * playback callbacks check for null.
     */
    @Nullable
    private RadarTimeControlBar controlBar;

    private TextView memInfoView;
    private TextView tileInfoView;

    /**
     * Starts at -1, which matches no scene id, so the first switchScene call always enters its
     * scene.
     */
    private int currentScene = -1;
    /**
     * Carries the demo frame loop and the two debug stats loops. Each of them reposts itself until
     * destroyed is set.
     */
    private Handler handler = new Handler();
    /**
     * Set in onDestroyView and checked by each handler runnable before it reposts, which ends the
     * repeating loops.
     */
    private boolean destroyed;

    private TextView titleView;

    /**
     * Frame range for the scene 4 demo. advanceFrame moves frameIndex through
     * firstFrame..lastFrame by frameStep while playing is true.
     */
    private int firstFrame = 0;
    private int frameIndex = firstFrame;
    private int lastFrame = 9;
    private Button buyButton;
    private int frameStep = 1;
    private boolean playing = false;

    private WeatherServiceUtils.LocationCategory locationCategory = WeatherServiceUtils.LocationCategory.UNITED_STATES;

    public RadarFragment() {
        // Without retention the fragment is rebuilt along with its activity, so the map and tile
        // controller are created again for the new view.
        setRetainInstance(false);
    }

    @Override
    public View doCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        radarApi = intent.getIntExtra("extra_api", 1);
        baseUrl = intent.getStringExtra("extra_base_url");
        networkId = intent.getStringExtra("extra_network_id");
        contentProviderId = intent.getStringExtra("extra_content_provider_id");
        // TileConfig is configured here, before onMapReady builds any TileOverlayController, and
        // the null string extras are passed through as they are.
        TileConfig.getInstance().configure(baseUrl, networkId, contentProviderId);
        // When extra_loc_cat is missing, the United States code is used instead, so fromCode
        // always receives a code.
        String locationCatCode = getIntent().hasExtra("extra_loc_cat")
                ? getIntent().getStringExtra("extra_loc_cat")
                : WeatherServiceUtils.LocationCategory.UNITED_STATES.getCode();
        locationCategory = WeatherServiceUtils.LocationCategory.fromCode(locationCatCode);
        Debug.log(StringUtils.concat("radarApi=", Integer.toString(radarApi), "locationCat=", locationCatCode));

        buyButton = (Button)findView(R.id.buy_button);
        SubscriptionInfo info = Host.getInstance().getModel().getSubscriptionInfo();
        // Only unpaid users get the label, the visibility change and the store click handler. For
        // paid users the button keeps whatever visibility the layout gives it.
        if(!info.isPaid()) {
            buyButton.setText(Strings.localize("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreLauncher.openFullVersionStore((Context)getActivity());
                }
            });
        }

        // The map fragment is looked up in the fragment manager that hosts this fragment, not in a
        // child manager.
        mapFragment = (SupportMapFragment)getFragmentManager().findFragmentById(R.id.map);
        sceneContainer = (ViewGroup)findView(R.id.content);
        additionalContent = (ViewGroup)findView(R.id.additional_content);
        touchInterceptView = (MapTouchInterceptView)findView(R.id.map_toch_intercept_view);
        Logger.enabled = rs.lib.Debug.debugMode;
        Logger.verbose(LOG_TAG, "onCreate: base url: %s", baseUrl);

        // In debug mode both stats views start updating here and refresh once a second until the
        // view is destroyed.
        if (rs.lib.Debug.debugMode) {
            findView(R.id.debug_info).setVisibility(View.VISIBLE);
            memInfoView = (TextView)findView(R.id.tv_meminfo);
            updateMemoryStats();
            tileInfoView = (TextView)findView(R.id.tv_tile_info);
            updateTileStats();
        }

        // Enters the main map scene. Its setup step, resetScene, does nothing.
        switchScene(1);
        titleView = (TextView)findView(R.id.title);
        // The OTHER category gets a combined "Rain/Snow" title. Every other category is titled
        // "Radar".
        if(locationCategory == WeatherServiceUtils.LocationCategory.OTHER) {
            titleView.setText(Strings.localize("Rain") + "/" + Strings.localize("Snow"));
        } else {
            titleView.setText(Strings.localize("Radar"));
        }

        return null;
    }

    @Override
    public void onDestroyView() {
        // Set first, so pending handler runnables see it on their next run and stop reposting.
        destroyed = true;

        // The tile controller is disposed before the map is cleared, and the field is nulled so
        // that updateTileStats falls back to zero counts.
        if (tileManager != null)
        {
            tileManager.dispose();
            tileManager = null;
        }
        // Detaches the touch forwarding before the tile manager's touch listener is dropped.
        touchInterceptView.setMapTouchInterceptionListener(null);
        if (map != null) {
            map.clear();
        }
        // Dropping the map and resetting mapReady lets the next onStart request a fresh map for
        // the recreated view.
        map = null;
        mapReady = false;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean playServicesAvailable = checkPlayServices();
        // The map arrives later through getMapAsync, and the callback forwards it to onMapReady.
        if (!mapReady && playServicesAvailable) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    RadarFragment.this.onMapReady(googleMap);
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Stops tile playback and puts the control bar into action state 0, the same state
        // onPlaybackStopped sets.
        if (tileManager != null)
            tileManager.stop();
        if (controlBar != null)
            controlBar.setActionState(0);
        super.onStop();
    }

    /**
     * Returns early when the scene is already current. Repeated tileRequested events during
     * loading therefore enter scene 3 only once, and the scene's setup is not rerun.
     */
    private void switchScene(int requestedScene) {
        if (requestedScene == currentScene)
            return;

        currentScene = requestedScene;
        int layoutId = layoutForScene(currentScene);
        // The scene is built from the layout id chosen for this scene, so an unknown id reaches
        // getSceneForLayout with layout 0.
        Scene scene = Scene.getSceneForLayout(sceneContainer, layoutId, getActivity());
        enterScene(requestedScene, scene);
    }

    /**
     * enter() puts the scene layout into sceneContainer and then runs the enter action, so
     * applySceneSetup can find that layout's views with findView.
     */
    private void enterScene(final int targetScene, Scene targetTransitionScene) {
        targetTransitionScene.setExitAction(new Runnable() {
            @Override
            public void run() {
                onSceneExited(targetScene);
            }
        });

        targetTransitionScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                applySceneSetup(targetScene);
            }
        });

        targetTransitionScene.enter();
    }

    /**
     * Scene 1 runs resetScene, scene 4 builds the demo control bar, and scene 3 tints the loading
     * spinner. Any other id gets no setup.
     */
    private void applySceneSetup(int scene) {
        switch (scene) {
            case 1:
                resetScene();
                break;

            case 4:
                setupControlBar();
                break;

            case 3:
                tintProgressBar();
                break;
        }
    }

    private void onSceneExited(int scene) {
    }

    /**
     * Demo setup for scene 4. It uses a fixed legend and one label per frame from 0 to lastFrame;
     * with lastFrame 9 that gives the labels 11:00 through 11:09. It then starts the frame loop.
     */
    private void setupControlBar() {
        RadarTimeControlBar timeControlBar = (RadarTimeControlBar)findView(R.id.control_bar);
        TimeLineSeekBar seekBar = timeControlBar.getSeekBar();
        controlBar = timeControlBar;

        String[] legendStringList = {"11:00", "11:03", "11:06", Strings.localize("LIVE")};
        List<String> legendString = Arrays.asList(legendStringList);

        List<String> progressLabels = new ArrayList<String>();
        for (int i = 0; i <= lastFrame; i++) {
            String label = "11:0" + Integer.toString(i);
            progressLabels.add(label);
        }

        seekBar.setMax(lastFrame);
        seekBar.setLabels(legendString, progressLabels);
        seekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
            @Override
            public void onStartTracking(SeekBar seekBar) {
                onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RadarFragment.this.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTracking(SeekBar seekBar) {
                onStopTrackingTouch(seekBar);
            }
        });
        timeControlBar.setControlActionListener(new ControlActionListener()
        {

            @Override
            public void onAction(int action) {
                RadarFragment.this.onControlAction(action);
            }
        });

        // playing must be true before the first call, because advanceFrame returns at once when it
        // is false.
        playing = true;
        advanceFrame();
    }

    /**
     * Steps frameIndex by frameStep and wraps to firstFrame past lastFrame. With step 1 the first
     * call shows 1, and later calls show 2..9, then 0, then 1 again. The seek bar is updated
     * through its own view queue, and the next step is scheduled 2000 ms later. A user drag sets
     * playing to false, which ends the loop at its next call.
     */
    private void advanceFrame() {
        if (!playing) {
            return;
        }
        frameIndex += frameStep;
        if (frameIndex > lastFrame) {
            frameIndex = firstFrame;
        }
        controlBar.getSeekBar().post(new Runnable() {
            @Override
            public void run() {
                controlBar.getSeekBar().setProgress(frameIndex);
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(destroyed)
                    return;
                advanceFrame();
            }
        }, 2000);
    }

    /**
     * SRC_IN recolours both the indeterminate and the determinate drawables with
     * radar_progress_color, whichever mode the bar is in.
     */
    private void tintProgressBar() {
        ProgressBar bar = (ProgressBar)findView(R.id.progress_bar);
        int redColor = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        bar.getIndeterminateDrawable().setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
        bar.getProgressDrawable().setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
    }

    private void resetScene() {

    }

    /**
     * maxMemory is the heap limit and totalMemory is the heap allocated so far. Both are converted
     * to whole megabytes by integer division, so 268435456 bytes shows as 256MB. The text
     * refreshes every 1000 ms.
     */
    private void updateMemoryStats() {
        String s = "Memmory stats.\nTotal: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB"
                + "\nConsumed: " + (Runtime.getRuntime().totalMemory() / (1024 * 1024)) + "MB" + "\nAcme support team.";
        memInfoView.setText(s);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(destroyed)
                    return;
                updateMemoryStats();
            }
        }, 1000);
    }

    private void updateTileStats() {
        // Both counts read 0 until onMapReady creates the tile controller, and again after
        // onDestroyView disposes it.
        int tileCount = tileManager == null ? 0 : tileManager.getCacheSize();
        int requestsCount = tileManager != null ? tileManager.getActiveTileCount() : 0;
        String s = "Tiles stats.\n" + "total count: " + tileCount + "\n" + "request count: " + requestsCount;
        tileInfoView.setText(s);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(destroyed)
                    return;
                updateTileStats();
            }
        }, 1000);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Only SUCCESS skips the dialog. Any other status is passed to the error dialog fragment
        // with request code 11 and an empty cancel listener.
        int statusCode = api.isGooglePlayServicesAvailable(getActivity());
        if (statusCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // returns true even when the services are unavailable, after showing the error dialog
        api.showErrorDialogFragment(getActivity(), statusCode, 11, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        return true;
    }


    /**
     * Called through the getMapAsync callback from onStart. It sets up the camera and marker
     * first, then builds the tile controller, wires its events and buttons, and finally shows the
     * overlays.
     */
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);

        // A null intent returns before mapReady is set, so the next onStart asks for the map
        // again.
        if (getIntent() == null) {
            return;
        }

        // Missing extras fall back to these fixed coordinates. The camera is then placed there at
        // zoom 6 without animation.
        double lat = getIntent().getDoubleExtra("extra_lat", 40.705311);
        double lng = getIntent().getDoubleExtra("extra_long", -74.2581954);

        LatLng position = new LatLng(lat, lng);

        CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(6).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        Logger.verbose(LOG_TAG, "onMapReady: locationCat=%s", locationCategory);
        // mapReady is set before the tile controller exists, so a later onStart will not request
        // the map again even though the controller is created after this point.
        mapReady = true;

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_blue);
        MarkerOptions options = new MarkerOptions();

        options.alpha(0.9f);
        options.position(new LatLng(position.latitude, position.longitude));
        options.icon(icon);

        map.addMarker(options);

        // Forwards the tile layer callbacks to this fragment. show goes to onPlaybackStopped, hide
        // to onPlaybackStarted, reset to onPlaybackEnded, and update to onTileProgress, which
        // moves the seek bar.
        TileLayer tileLayer = new TileLayer()
        {

            @Override
            public void show() {
                onPlaybackStopped();
            }

            @Override
            public void hide() {
                onPlaybackStarted();
            }

            @Override
            public void reset() {
                onPlaybackEnded();
            }

            @Override
            public void update(TilePeriod tilePeriod, int count, int progress) {
                onTileProgress(tilePeriod, count, progress);
            }
        };
        tileManager = new TileOverlayController(getActivity(), map, tileLayer, locationCategory, radarApi);
        // Touches caught by the overlay view above the map are sent to the controller's
        // interceptor. onDestroyView detaches this listener again.
        touchInterceptView.setMapTouchInterceptionListener(tileManager.getTouchInterceptor());

        // When fetching capabilities fails, the screen returns to the main scene and shows a
        // localized error toast.
        tileManager.capabilitiesFailed.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                switchScene(1);
                Toast.makeText(getActivity(), Strings.localize("Error"), Toast.LENGTH_LONG).show();
            }
        });

        // Each tile request asks for the loading scene 3. switchScene ignores repeats, so only the
        // first request has an effect.
        tileManager.tileRequested.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                Logger.verbose(LOG_TAG, "onLoadingStarted");
                switchScene(3);
            }
        });

        tileManager.loadingFinished.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                Logger.verbose(LOG_TAG, "onLoadingFinished");
                switchScene(1);
            }
        });

        // addOnce fires only for the first period list. The time control bar appears only when
        // there is more than one period, so a single period never shows the bar.
        tileManager.periodsLoaded.addOnce(new EventListener() {
            @Override
            public void onEvent(Event event) {
                if(tileManager.getPeriods().size() > 1) {
                    showControlBar();
                }
            }
        });

        findView(R.id.reset_tiles).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                tileManager.reloadCurrentPeriod();
            }
        });

        findView(R.id.show_debug_tiles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tileManager.toggleDebugOverlay();
            }
        });

        findView(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tileManager.zoomIn();
            }
        });

        findView(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tileManager.zoomOut();
            }
        });

        // Every listener above is registered before this call, so events it raises reach them.
        tileManager.showOverlays();
    }

    private void showControlBar() {
        final RadarTimeControlBar bar = (RadarTimeControlBar)findView(R.id.control_bar);
        SubscriptionInfo info = Host.getInstance().getModel().getSubscriptionInfo();
        // The play control is shown only in debug mode or for paid subscriptions.
        bar.setPlayVisible(rs.lib.Debug.debugMode || info.isPaid());
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The timeline is built when the slide-up animation starts, so the bar shows its
                // labels as it moves in. setupTimeline also assigns controlBar, which slideTitleUp
                // reads next.
                bar.setVisibility(View.VISIBLE);
                setupTimeline();
                slideTitleUp();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bar.startAnimation(animation);
    }

    private void slideTitleUp() {
        // Moves the title up by the control bar's measured height. This relies on controlBar
        // having been set and measured beforehand.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -controlBar.getMeasuredHeight());
        titleView.startAnimation(animation);
    }

    private void setupTimeline() {
        RadarTimeControlBar timeControlBar = (RadarTimeControlBar)findView(R.id.control_bar);
        TimeLineSeekBar seekBar = timeControlBar.getSeekBar();
        controlBar = timeControlBar;

        // An empty period list leaves the seek bar untouched and returns, although controlBar has
        // already been assigned at this point.
        List<TilePeriod> periods = tileManager.getPeriods();
        if (periods.isEmpty() ) {
            return;
        }
        List<String> legend = new ArrayList<>();

        TilePeriod first = periods.get(0);
        TilePeriod last = periods.get(periods.size() - 1);

        long diff = last.getStartTime() - first.getStartTime();
        int legendSize = 4;

        boolean hasExtraFrames = tileManager.getRequestApi().hasExtendedFrames();

        if (hasExtraFrames) {
            legendSize++;
        }
        String liveStringLabel = Strings.localize("LIVE");
        boolean lastLabelIsInner = hasExtraFrames;
        // Legend labels are spaced evenly across the time span. For example, first and last start
        // times 2,400,000 ms apart with 4 labels give a step of 800,000 ms; with extended frames
        // there are 5 labels and the step is 600,000 ms.
        long step = diff / (legendSize - 1);
        long firstStart = first.getStartTime();

        TimeFormatter timeFormatter = Engine.getInstance().getTimeFormatter();
        final int currentIndex = ListUtils.findIndex(periods, new ListUtils.ListFinder<TilePeriod>() {

            @Override
            protected boolean matches() {
                return getItem().current;
            }
        });
        // Without extended frames, LIVE is the last label. With them, the current period's index
        // is scaled from the period steps to the label steps. For example, 9 periods and 5 labels
        // map current index 4 to 4 * 4 / 8 = label 2, and 3 periods map index 1 to 1 * 4 / 2 = 2.
        int liveIndex = lastLabelIsInner ? currentIndex * (legendSize - 1) / (periods.size() - 1) : legendSize - 1;
        for (int i = 0; i < legendSize; i++) {
            long time = firstStart + i * step;
            // Each legend entry is formatted from its computed time, and the entry at liveIndex is
            // replaced by the localized LIVE text.
            String str = timeFormatter.format(time, false, true);
            if(liveIndex == i) {
                str = liveStringLabel;
            }
            legend.add(str);
        }

        // The maximum is the last period index, so each seek bar position is an index into the
        // period list, which is how onProgressChanged and showTimeLabel read it.
        seekBar.setMax(periods.size() - 1);

        List<String> progressLabels = new ArrayList<>();
        for (int i = 0; i < periods.size(); i++) {
            TilePeriod period = periods.get(i);
            String label = timeFormatter.format(period.getStartTime(), false, true);
            // With extended frames the current period's progress label is left empty. Without
            // them, every period keeps its formatted time.
            if (hasExtraFrames && period.current) {
                label = "";
            }
            progressLabels.add(label);
        }
        // The thumb starts on the last period. With extended frames it starts on the current
        // period instead, matching where LIVE sits in the legend.
        int progress = periods.size() - 1;
        if(lastLabelIsInner) {
            progress = currentIndex;
        }
        seekBar.setLabels(legend, progressLabels);
        seekBar.setProgress(progress);

        // These listeners replace any set earlier by setupControlBar on the same bar.
        timeControlBar.setControlActionListener(new ControlActionListener()
        {
            @Override
            public void onAction(int action) {
                RadarFragment.this.onControlAction(action);
            }
        });
        seekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
            @Override
            public void onStartTracking(SeekBar seekBar) {
                onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RadarFragment.this.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTracking(SeekBar seekBar) {
                onStopTrackingTouch(seekBar);
            }
        });
    }

    public void onPlaybackEnded() {

    }

    /**
     * Puts the control bar back into action state 0 when the tile layer reports show, provided the
     * bar exists.
     */
    public void onPlaybackStopped() {
        Logger.verbose(LOG_TAG, "onPlayBackStopped");
        if (controlBar != null)
            controlBar.setActionState(0);
    }

    public void onPlaybackStarted() {
        Logger.verbose(LOG_TAG, "onPlayBackStarted");
    }

    /**
     * Only the progress value is used; it moves the thumb to the period the controller reports.
     */
    public void onTileProgress(TilePeriod tilePeriod, int count, int progress) {
        if (controlBar != null)
            controlBar.getSeekBar().setProgress(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.verbose(LOG_TAG, "onStartTackingTouch");
    }

    /**
     * Only user-driven changes act here. They end the demo frame loop, stop tile playback, show
     * the overlay of the period at that index, reset the action state and place a floating time
     * label over the thumb.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.verbose(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        if (fromUser) {
            playing = false;
            tileManager.stop();
            TilePeriod period = tileManager.getPeriods().get(progress);
            tileManager.showOverlayForPeriod(period);
            controlBar.setActionState(0);
            showTimeLabel(progress);
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.verbose(LOG_TAG, "onStopTrackingTouch");
        // Releasing the thumb removes the floating label that showTimeLabel added.
        additionalContent.removeAllViews();
    }

    private void showTimeLabel(int timeIndex) {
        // Clearing first keeps at most one label in the container.
        additionalContent.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getService(Context.LAYOUT_INFLATER_SERVICE);
        TextView label = (TextView)inflater.inflate(R.layout.view_seekbar_label, additionalContent, false);
        label.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));
        TilePeriod period = tileManager.getPeriods().get(timeIndex);

        TimeFormatter timeFormatter = Engine.getInstance().getTimeFormatter();
        String str = timeFormatter.format(period.getStartTime(), false, true);
        // The current period is labelled LIVE for every request API except NWS_RADAR, which keeps
        // the formatted time.
        if(tileManager.getRequestApi() != RequestApi.NWS_RADAR && period.current) {
            str = Strings.localize("LIVE");
        }

        label.setText(str);
        int padding = getResources().getDimensionPixelOffset(R.dimen.radar_additional_progress_badge_padding);
        label.setPadding(padding, 0, padding, 0);

        // measure(0, 0) uses unspecified specs, so the measured width is the label's natural width
        // for its text and padding.
        label.measure(0, 0);

        TimeLineSeekBar seekBar = controlBar.getSeekBar();
        int width = label.getMeasuredWidth();
        int thumbOffset = seekBar.getSeekBar().getProgressX(timeIndex);

        // The thumb position for this index is the x start. In RTL layouts it is mirrored against
        // the container width; for example, a 1000 px container and an offset of 300 give x = 700.
        int x = thumbOffset;
        if(ViewUtils.isRtl(additionalContent)) {
            x = additionalContent.getWidth() - thumbOffset;
        }
        // The half-width offset, -40 for an 80 px label, is handed to ViewUtils.mirrorOffset
        // together with the RTL flag and x to get the label's translation.
        ViewCompat.setTranslationX(label, ViewUtils.mirrorOffset(ViewUtils.isRtl(additionalContent), x, -(width/2)));
        label.setVisibility(View.VISIBLE);
        additionalContent.addView(label);
    }

    private Object getService(String name)
    {
        return getActivity().getSystemService(name);
    }

    public void onControlAction(int actionId) {
        Logger.verbose(LOG_TAG, "onControlAction: action=%d", actionId);
        // Action 0 starts tile playback and action 1 stops it. Any other id is ignored.
        switch (actionId) {
            case 0:
                tileManager.play();
                break;
            case 1:
                tileManager.stop();
                break;
        }
    }

    /**
     * Maps scene ids to layouts: 1 is the main map, 3 is loading and 4 is the demo. Unknown ids
     * return 0.
     */
    private int layoutForScene(int sceneId) {
        switch (sceneId) {
            case 1:
                return R.layout.scene_map_main;
            case 4:
                return R.layout.scene_demo;
            case 3:
                return R.layout.scene_map_loading;
        }

        return 0;
    }
}
