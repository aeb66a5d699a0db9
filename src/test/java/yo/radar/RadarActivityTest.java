/*
 * Drives the radar screen through Robolectric against a local tile API server (`TileApiServer`)
 * and an NWS export server, and checks what the map, time bar and tile cache show. `start`
 * launches the activity with the intent extras it reads. `map` and `waitForLoadedOverlay` then run
 * the main looper until the asynchronous map and tile loads settle. Every wait goes through
 * `waitFor`, which advances the looper clock in 20 ms steps and also sleeps in real time so
 * background download threads can progress. Tile state is read from the `TileCacheImpl` singleton,
 * which `setUp` empties. The last few tests call `ForecaWebClient` and `TileRepository` directly,
 * some of them from six threads at once.
 */
package yo.radar;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import rs.lib.Debug;
import yo.app.R;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.foreca.model.Capabilities;
import yo.radar.foreca.model.TimeSeries;
import yo.radar.server.NwsExportServer;
import yo.radar.server.TileApiServer;
import yo.radar.tile.RadarTile;
import yo.radar.tile.RequestApi;
import yo.radar.tile.TileConfig;
import yo.radar.tile.TilePeriod;
import yo.radar.tile.cache.BitmapTileScaler;
import yo.radar.tile.cache.TileCacheImpl;
import yo.radar.tile.cache.TileData;
import yo.radar.tile.cache.TileDownloaderImpl;
import yo.radar.tile.cache.TileRepository;
import yo.radar.tile.cache.TileRepositoryListener;
import yo.radar.tile.request.RequestManager;
import yo.radar.tile.request.TileRequestFactory;
import yo.radar.tile.utils.TileUtils;
import yo.radar.tile.utils.WeatherServiceUtils;
import yo.radar.tile.view.RadarTimeControlBar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar screen started as Android starts it, against the stand-in tile API and NWS export.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * Local tile API server; its `down`, `expiresIn` and `around` fields are changed by tests to
     * shape its answers.
     */
    private TileApiServer api;
    private NwsExportServer nws;
    /**
     * Set by the hierarchy listener in `start` when a view with id `progress_bar` is added to the
     * content view.
     */
    private boolean loadingSceneSeen;

    /**
     * The tile cache is a process-wide singleton, so it is emptied here; otherwise tiles from an
     * earlier test could satisfy this test's waits.
     */
    @Before
    public void setUp() throws Exception {
        api = new TileApiServer("user", "secret");
        nws = new NwsExportServer();
        // Points the static NWS host at the local export server before any activity reads it.
        WeatherServiceUtils.nwsHost = nws.getUrl();
        TileCacheImpl.getInstance().clearAll();
    }

    @After
    public void tearDown() {
        api.stop();
        nws.stop();
        // `debugMode` is static; resetting it keeps the play button hidden again in tests that
        // don't turn it on.
        Debug.debugMode = false;
    }

    @Test
    public void foreca_eachCategoryOpensMapWithCapabilityPeriodsAndServerTiles() {
        // Each row is a location category, the title it should show, and the overlay count
        // expected for it.
        String[][] cases = {{"usa", "Radar", "13"}, {"eu", "Radar", "13"}, {"canada", "Radar", "9"}, {"other", "Rain/Snow", "9"}};
        for (String[] c : cases) {
            // Cleared per case so each category's tiles must come from a fresh download, not the
            // previous iteration.
            TileCacheImpl.getInstance().clearAll();
            RadarActivity activity = start(c[0], 1, "secret");
            GoogleMap map = map(activity);
            // The camera and the single marker both sit at the latitude and longitude passed in
            // the intent, at zoom 6.
            assertEquals(new LatLng(52.5, 13.4), map.getCameraPosition().target);
            assertEquals(6, map.getCameraPosition().zoom, 0);
            assertEquals(1, map.markers.size());
            assertEquals(new LatLng(52.5, 13.4), map.markers.get(0).position);
            assertEquals(c[1], ((TextView) activity.findViewById(R.id.title)).getText().toString());

            TileOverlay current = waitForLoadedOverlay(activity, map);
            assertTrue(c[0], loadingSceneSeen);
            assertEquals(c[0], Integer.parseInt(c[2]), map.overlays.size());
            // The visible overlay is the middle one: 13 / 2 = 6 for the 13-overlay cases, and 9 /
            // 2 = 4 for the 9-overlay cases.
            assertEquals(c[0], Integer.parseInt(c[2]) / 2, map.overlays.indexOf(current));
            assertTrue(legend(activity).contains("LIVE"));
            // The arrays are compared by reference, so this proves the overlay shows the very byte
            // arrays held in the cache's state-2 entries.
            assertTrue(readyCacheData().containsAll(tileData(current)));
        }
    }

    @Test
    public void playAnimatesAndStops_dragShowsPeriod_zoomResetAndFailedTileTap() {
        // With debug mode on, the play button is visible;
        // `unpaidUser_buyButtonOpensStore_noPlayButton` runs without it and finds the button
        // `GONE`.
        Debug.debugMode = true;
        RadarActivity activity = start("eu", 1, "secret");
        GoogleMap map = map(activity);
        waitForLoadedOverlay(activity, map);
        View play = activity.findViewById(R.id.btn_action);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        Set<Integer> shown = new HashSet<>();
        // `add` returns false for an index already seen, so the wait ends only once three distinct
        // overlays have been visible during playback.
        waitFor(() -> shown.add(visibleIndex(map)) && shown.size() >= 3);
        play.performClick();
        int stoppedAt = visibleIndex(map);
        // Three seconds of looper time after the second click must not change the visible overlay,
        // which shows playback really stopped.
        idle(3000);
        assertEquals(stoppedAt, visibleIndex(map));

        // The control bar nests its seek bar three wrappers deep.
        SeekBar bar = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getSeekBar().getSeekBar().getSeekBar();
        // The x position of step 2 on the track. For example, with width 1000, paddings of 20 and
        // max 12: 20 + 960 * 2 / 12 = 180.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2f / bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        ViewGroup badge = activity.findViewById(R.id.additional_content);
        // While the finger is down on a step, the badge container holds one `TextView`, whose text
        // must match two digits, a colon and two digits.
        waitFor(() -> visibleIndex(map) == 2 && badge.getChildCount() == 1);
        assertTrue(((TextView) badge.getChildAt(0)).getText().toString().matches("\\d\\d:\\d\\d"));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle(100);
        // Lifting the finger removes the time badge again.
        assertEquals(0, badge.getChildCount());

        // Each zoom button moves the camera by exactly one zoom level.
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(7, map.getCameraPosition().zoom, 0);
        activity.findViewById(R.id.zoom_out).performClick();
        assertEquals(6, map.getCameraPosition().zoom, 0);

        // Overlay 2 is the one made visible by the drag above; its tiles are waited on before the
        // reset.
        TileOverlay overlay = map.overlays.get(2);
        waitFor(() -> !overlay.tiles.isEmpty() && readyCacheData().containsAll(tileData(overlay)));
        // An identity set, so `disjoint` later demands new `Tile` objects, not merely equal ones.
        Set<Tile> before = Collections.newSetFromMap(new IdentityHashMap<>());
        before.addAll(overlay.tiles.values());
        activity.findViewById(R.id.reset_tiles).performClick();
        // After `reset_tiles`, every tile object in the overlay has been replaced and each has
        // data again.
        waitFor(() -> !tileData(overlay).isEmpty() && Collections.disjoint(before, overlay.tiles.values()));

        TilePeriod period = findPeriod(overlay);
        api.down = true;
        // Zooming out from 6 to 5 while the server is down makes the zoom-5 tile under the camera
        // fail.
        activity.findViewById(R.id.zoom_out).performClick();
        LatLng target = map.getCameraPosition().target;
        RadarTile failed = new RadarTile(TileUtils.latLngToTile(target.latitude, target.longitude, 5), period);
        // Waits for cache state 3, the value the failed download leaves (it matches the failed
        // bytes `{3}` used in `repository`).
        waitFor(() -> state(failed) == 3);
        // A real-time sleep lets download threads finish their failing requests, then `idle` runs
        // what they posted, all before the server is brought back up.
        sleep(200);
        idle(100);
        api.down = false;
        TileUtils.GeoBounds b = TileUtils.tileToGeoBounds(failed.getX(), failed.getY(), 5);
        // The tap point is the screen position of the failed tile's geographic centre.
        android.graphics.Point p = map.getProjection().toScreenLocation(new LatLng((b.north + b.south) / 2, (b.east + b.west) / 2));
        View touchView = activity.findViewById(R.id.map_toch_intercept_view);
        touchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        touchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Tapping a failed tile requests it again; with the server back up, the entry reaches
        // state 2, the state `readyCacheData` collects.
        waitFor(() -> state(failed) == 2);
    }

    @Test
    public void nws_sevenSyntheticPeriodsOverTheLastHourWithExportTiles() {
        // API 0 with no password selects the NWS source.
        RadarActivity activity = start("usa", 0, null);
        GoogleMap map = map(activity);
        TileOverlay current = waitForLoadedOverlay(activity, map);
        assertEquals(7, map.overlays.size());
        assertEquals(6, map.overlays.indexOf(current));
        // Seven periods give seek-bar steps 0 to 6, and the newest, index 6, is shown first.
        assertEquals(6, ((SeekBar) activity.findViewById(R.id.bar)).getMax());
        assertTrue(readyCacheData().containsAll(tileData(current)));
        List<String> legend = legend(activity);
        assertEquals("LIVE", legend.get(3));
        // Labels are converted to minutes after midnight; the 24 * 60 tolerance lets a pair that
        // straddles midnight pass, e.g. 23:50 and 00:10 give -1420, which is within 1440 of 20.
        assertEquals(20, minutes(legend.get(1)) - minutes(legend.get(0)), 24 * 60);
    }

    @Test
    public void wrongPassword_capabilitiesFailWithErrorAndMainScene_tilesFail_400ForUnknownTime_401Reauthenticates() throws Exception {
        RadarActivity activity = start("eu", 1, "wrong");
        GoogleMap map = map(activity);
        // A failed capabilities load shows an "Error" toast; the following idle lets the scene
        // switch finish.
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        idle(100);
        // The loading scene is gone and no overlay was added, so the main scene shows with a
        // hidden time bar.
        assertNull(activity.findViewById(R.id.progress_bar));
        assertTrue(map.overlays.isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.control_bar).getVisibility());

        // A separately wired repository shares the cache singleton, so `state(tile)` sees what it
        // stores.
        TileRepository repository = repository();
        List<TileData> ready = new ArrayList<>();
        repository.setListener(new TileRepositoryListener() {
            @Override
            public void onTileRequested(RadarTile request) {
            }

            @Override
            public void onTileReady(TileData tileData) {
                ready.add(tileData);
            }
        });
        RadarTile tile = new RadarTile(34, 20, 6, new TilePeriod(System.currentTimeMillis()));
        // `getTile` answers at once with a state-1 entry, matching the loading bytes `{1}`, while
        // the download runs in the background.
        assertEquals(1, repository.getTile(tile).state);
        waitFor(() -> !ready.isEmpty());
        // The download fails under the password the activity configured, and the listener receives
        // the state-3 result.
        assertEquals(3, ready.get(0).state);
        assertEquals(3, state(tile));

        // From here on, tokens the server issues expire after 1; the 1100 ms sleep below outlasts
        // that.
        api.expiresIn = 1;
        TileConfig.getInstance().configure(api.getUrl(), "user", "secret");
        ForecaWebClient client = new ForecaWebClient();
        assertNotNull(client.getCapabilities());
        // A tile asked for time 0 comes back as an empty array.
        assertEquals(0, client.getTile(34, 20, 6, 5, 0).length);
        Thread.sleep(1100);
        // The first call after expiry returns null; the second succeeds, so the client
        // authenticated again in between.
        assertNull(client.getCapabilities());
        assertNotNull(client.getCapabilities());
    }

    @Test
    public void unpaidUser_buyButtonOpensStore_noPlayButton() {
        RadarActivity activity = start("eu", 1, "secret");
        TextView buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Get Full Version", buy.getText().toString());
        buy.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=yo.app", store.getDataString());
        waitForLoadedOverlay(activity, map(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_action).getVisibility());
    }

    /**
     * Starts `RadarActivity` through its full lifecycle with the extras it reads. The password
     * travels as `extra_content_provider_id`, and `radarApi` 1 is used for the tile API, 0 for
     * NWS.
     */
    private RadarActivity start(String category, int radarApi, String password) {
        Intent intent = new Intent()
                .putExtra("extra_api", radarApi)
                .putExtra("extra_base_url", api.getUrl())
                .putExtra("extra_network_id", "user")
                .putExtra("extra_content_provider_id", password)
                .putExtra("extra_loc_cat", category)
                .putExtra("extra_lat", 52.5)
                .putExtra("extra_long", 13.4);
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, intent).create();
        // The listener is attached after `create` but before `start`, so the loading scene's
        // progress bar is caught as it is added.
        loadingSceneSeen = false;
        ((ViewGroup) controller.get().findViewById(R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // OR-accumulates, so a later added child cannot clear the flag.
                loadingSceneSeen |= child.getId() == R.id.progress_bar;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * The map is handed over asynchronously; the one-slot array carries it out of the callback,
     * and the looper runs until it arrives.
     */
    private static GoogleMap map(RadarActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Waits for the time bar, the main scene and the shown overlay's tiles. */
    private static TileOverlay waitForLoadedOverlay(RadarActivity activity, GoogleMap map) {
        // `visibleIndex` is checked for -1 before it is used as a list index in the last
        // condition.
        waitFor(() -> activity.findViewById(R.id.control_bar).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.progress_bar) == null && visibleIndex(map) >= 0
                && !tileData(map.overlays.get(visibleIndex(map))).isEmpty());
        return map.overlays.get(visibleIndex(map));
    }

    private static int visibleIndex(GoogleMap map) {
        for (int i = 0; i < map.overlays.size(); i++) {
            if (map.overlays.get(i).isVisible()) {
                return i;
            }
        }
        return -1;
    }

    /** The data of the overlay's tiles, once none is pending. */
    private static Set<byte[]> tileData(TileOverlay overlay) {
        Set<byte[]> data = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Tile tile : overlay.tiles.values()) {
            // One tile without data makes the whole result empty, so callers read an empty set as
            // "not loaded yet"; an overlay with no tiles also gives an empty set.
            if (tile.data == null) {
                return Collections.emptySet();
            }
            data.add(tile.data);
        }
        return data;
    }

    private static Set<byte[]> readyCacheData() {
        Set<byte[]> data = Collections.newSetFromMap(new IdentityHashMap<>());
        // The predicate is used to walk the cache, adding each state-2 entry's array to an
        // identity set.
        TileCacheImpl.getInstance().removeMatching(tileData -> tileData.state == 2 && !data.add(tileData.data));
        return data;
    }

    /**
     * Returns 0 when the cache holds no entry for the tile.
     */
    private static int state(RadarTile tile) {
        TileData data = TileCacheImpl.getInstance().getTile(tile);
        return data == null ? 0 : data.state;
    }

    /**
     * Finds the cache entry holding the same array as one of the overlay's tiles and takes that
     * entry's period. The predicate always returns false, so nothing is removed.
     */
    private static TilePeriod findPeriod(TileOverlay overlay) {
        TilePeriod[] period = new TilePeriod[1];
        byte[] any = tileData(overlay).iterator().next();
        TileCacheImpl.getInstance().removeMatching(tileData -> {
            if (tileData.data == any) {
                period[0] = tileData.tile.getPeriod();
            }
            return false;
        });
        return period[0];
    }

    private static List<String> legend(RadarActivity activity) {
        ViewGroup timeLine = activity.findViewById(R.id.time_line);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < timeLine.getChildCount(); i++) {
            texts.add(((TextView) timeLine.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static int minutes(String time) {
        // Reads "HH:MM" as minutes after midnight, e.g. "07:35" gives 7 * 60 + 35 = 455.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    /**
     * Wires a repository by hand, as the screen does: cache, downloader with request queue and
     * factory, and scaler. The factory's `Handler` is bound to the main looper of the calling test
     * thread.
     */
    private TileRepository repository() {
        TileRepository repository = new TileRepository();
        repository.setFailedBytes(new byte[] {3});
        repository.setLoadingBytes(new byte[] {1});
        repository.setCache(TileCacheImpl.getInstance());
        RequestManager requests = new RequestManager();
        TileRequestFactory factory = new TileRequestFactory();
        factory.setHandler(new Handler());
        factory.setManager(requests);
        TileDownloaderImpl downloader = new TileDownloaderImpl();
        downloader.setRequestQueue(requests);
        downloader.setApi(RequestApi.FORECA_EU_RADAR);
        downloader.setRequestFactory(factory);
        repository.setDownloader(downloader);
        repository.setScaler(new BitmapTileScaler());
        return repository;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, 20 ms of its clock a step, until the condition holds (15 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time, while each step advances the looper clock 20 ms and sleeps
        // 5 ms so background threads can post results.
        long realEnd = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < realEnd);
            idle(20);
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void acrossAntimeridian_failedTileTapUnderStatusBarReloads_playStepsThroughPeriods() {
        Debug.debugMode = true;
        RadarActivity activity = start("eu", 1, "secret");
        GoogleMap map = map(activity);
        TilePeriod period = findPeriod(waitForLoadedOverlay(activity, map));
        api.down = true;
        // The view spans about 7 degrees of longitude, so its east edge lies past 180.
        LatLng target = new LatLng(50, 179);
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(target, 6));
        RadarTile failed = new RadarTile(TileUtils.latLngToTile(50, 179, 6), period);
        waitFor(() -> state(failed) == 3);
        sleep(200);
        idle(100);
        api.down = false;
        // Just inside the tile's tap rectangle near its bottom edge, in a window under a 24 px
        // status bar: the raw (screen) y is 24 px more than the view's.
        android.graphics.Point p = map.getProjection().toScreenLocation(new LatLng(TileUtils.tileToGeoBounds(failed.getX(), failed.getY(), 6).south, 179));
        View touchView = activity.findViewById(R.id.map_toch_intercept_view);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // `obtain` sets both the view y and the raw y to the same value; `offsetLocation` then
            // moves only the view y up 24 px. For example, with p.y 400 and an inset of 10, raw y
            // is 406 and view y is 382.
            MotionEvent event = MotionEvent.obtain(0, 0, action, p.x, p.y - yo.radar.util.AppConfig.TILE_INSET - 8 + 24, 0);
            event.offsetLocation(0, -24);
            touchView.dispatchTouchEvent(event);
        }
        waitFor(() -> state(failed) == 2);

        // Once the reload succeeds, playback must still step through three distinct periods.
        activity.findViewById(R.id.btn_action).performClick();
        Set<Integer> shown = new HashSet<>();
        waitFor(() -> shown.add(visibleIndex(map)) && shown.size() >= 3);
    }

    @Test
    public void zoomDuringPlayback_stopsPlayback() {
        Debug.debugMode = true;
        RadarActivity activity = start("eu", 1, "secret");
        GoogleMap map = map(activity);
        waitForLoadedOverlay(activity, map);
        View play = activity.findViewById(R.id.btn_action);
        play.performClick();
        // Zooming while playback runs stops it.
        activity.findViewById(R.id.zoom_in).performClick();
        // The button shows play again, not pause.
        assertEquals(0, play.getTag());
        int stoppedAt = visibleIndex(map);
        idle(3000);
        assertEquals(stoppedAt, visibleIndex(map));
    }

    @Test
    public void seekBarDrag_twoStepsInOneFrame_showsTheLast() {
        RadarActivity activity = start("eu", 1, "secret");
        GoogleMap map = map(activity);
        waitForLoadedOverlay(activity, map);
        SeekBar bar = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getSeekBar().getSeekBar().getSeekBar();
        // Pixel width of one seek-bar step on the track.
        float step = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 2 * step, bar.getHeight() / 2f, 0));
        // Down at step 2 and a move to step 4, with no looper run in between, so both changes land
        // in one frame and only step 4 may be shown.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getPaddingLeft() + 4 * step, bar.getHeight() / 2f, 0));
        idle(100);
        assertEquals(4, visibleIndex(map));
    }

    @Test
    public void timeLineLabelClick_showsItsPeriod() {
        RadarActivity activity = start("eu", 1, "secret");
        GoogleMap map = map(activity);
        waitForLoadedOverlay(activity, map);
        ((ViewGroup) activity.findViewById(R.id.time_line)).getChildAt(0).performClick();
        idle(100);
        assertEquals(0, visibleIndex(map));
    }

    @Test
    public void pressAboveTheSeekBarAxis_picksTheNearestStep() {
        RadarActivity activity = start("eu", 1, "secret");
        GoogleMap map = map(activity);
        waitForLoadedOverlay(activity, map);
        View controlBar = activity.findViewById(R.id.control_bar);
        SeekBar bar = ((RadarTimeControlBar) controlBar).getSeekBar().getSeekBar().getSeekBar();
        int[] barAt = new int[2];
        bar.getLocationOnScreen(barAt);
        int[] controlBarAt = new int[2];
        controlBar.getLocationOnScreen(controlBarAt);
        // A third of a step past step 5, between the control bar's top and the seek bar's.
        float x = barAt[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (5 + 1 / 3f) / bar.getMax();
        // Midway between the control bar's top and the top of the seek bar's track. For example,
        // control bar at 1000, bar at 1040, paddingTop 16: (1000 + 1056) / 2 = 1028.
        float y = (controlBarAt[1] + barAt[1] + bar.getPaddingTop()) / 2f;
        View decor = activity.getWindow().getDecorView();
        // Sent through the decor view with screen coordinates, so the window's own touch dispatch
        // decides which view handles the press.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        assertEquals(5, visibleIndex(map));
    }

    @Test
    public void extendedFrames_threeTimes_liveLabelAtTheCurrentTime() {
        // With `around` set to 1, the time line holds five labels, and LIVE is the middle one at
        // index 2.
        api.around = 1;
        RadarActivity activity = start("eu", 1, "secret");
        waitForLoadedOverlay(activity, map(activity));
        List<String> legend = legend(activity);
        assertEquals(5, legend.size());
        assertEquals("LIVE", legend.get(2));
    }

    @Test
    public void forecaClient_concurrentTilesEachAskTheirOwnTime() throws InterruptedException {
        TileConfig.getInstance().configure(api.getUrl(), "user", "secret");
        ForecaWebClient client = new ForecaWebClient();
        // Expected tiles are fetched one after another first, one per capability time, to compare
        // against under concurrency.
        TimeSeries times = client.getCapabilities().getImage(5).times;
        List<Long> millis = new ArrayList<>();
        List<byte[]> expected = new ArrayList<>();
        for (int i = 0; i < times.timeStrings.size(); i++) {
            millis.add(times.getTime(i).getTime());
            expected.add(client.getTile(34, 20, 6, 5, millis.get(i)));
        }
        onThreads(() -> {
            for (int round = 0; round < 10; round++) {
                for (int i = 0; i < millis.size(); i++) {
                    // Assertion failures on worker threads are caught by `onThreads` and rethrown
                    // on the test thread.
                    assertArrayEquals(expected.get(i), client.getTile(34, 20, 6, 5, millis.get(i)));
                }
            }
        });
    }

    @Test
    public void forecaClient_tokensRenewedWhileTilesLoad_noWorkerCrashes() throws InterruptedException {
        // With `expiresIn` at 0, tokens expire at once, so the 300 calls spread across six threads
        // keep renewing them.
        api.expiresIn = 0;
        TileConfig.getInstance().configure(api.getUrl(), "user", "secret");
        ForecaWebClient client = new ForecaWebClient();
        onThreads(() -> {
            for (int i = 0; i < 50; i++) {
                client.getTile(34, 20, 6, 5, 0);
            }
        });
    }

    @Test
    public void capabilities_secondLoadWhileLoading_isAnsweredAndLaterLoadsRun() {
        TileConfig.getInstance().configure(api.getUrl(), "user", "secret");
        TileRepository repository = repository();
        List<Capabilities> loaded = new ArrayList<>();
        // The second load is issued while the first is still in flight; both use the same callback
        // list.
        repository.loadCapabilities(loaded::add);
        repository.loadCapabilities(loaded::add);
        waitFor(() -> !loaded.isEmpty());
        assertNotNull(loaded.get(0));
        // A load started after the earlier ones finished must run and deliver a second result.
        repository.loadCapabilities(loaded::add);
        waitFor(() -> loaded.size() == 2);
        assertNotNull(loaded.get(1));
    }

    /** Runs the body on six threads at once, as the request pool does, and rethrows the first failure. */
    private static void onThreads(Runnable body) throws InterruptedException {
        // Synchronised because worker threads add to it concurrently.
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            threads.add(new Thread(() -> {
                try {
                    body.run();
                } catch (Throwable t) {
                    failures.add(t);
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        if (!failures.isEmpty()) {
            // The first failure becomes the cause, so its stack trace is kept.
            throw new AssertionError(failures.size() + " threads failed", failures.get(0));
        }
    }
}
