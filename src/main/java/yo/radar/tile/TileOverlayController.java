/*
 * Drives a radar animation on a Google Map. It builds one tile overlay per time period, loads each
 * period's visible tiles through a TileRepository, and while playing steps through the loaded
 * periods once a second. showOverlays must run first: it fetches capabilities, or invents seven
 * evenly spaced periods, and creates the overlays. After that, play, stop, zoomIn and zoomOut
 * drive the animation. Repository callbacks, camera changes and the PeriodSwitcher share the
 * periods list, the overlays map and the loading, requestingTiles and playing flags through one
 * Handler. dispose stops everything and clears the map, and late tile callbacks check the disposed
 * flag.
 */
package yo.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.collection.ListUtils;
import rs.lib.event.EventDispatcher;
import rs.lib.util.Preconditions;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.radar.foreca.model.Capabilities;
import yo.radar.foreca.model.ImageEntry;
import yo.radar.tile.debug.DebugTileProvider;
import yo.radar.tile.cache.BitmapTileScaler;
import yo.radar.tile.cache.TileCacheImpl;
import yo.radar.tile.cache.TileData;
import yo.radar.tile.cache.TileDownloaderImpl;
import yo.radar.tile.cache.TileRepository;
import yo.radar.tile.cache.TileRepositoryListener;
import yo.radar.tile.request.RequestManager;
import yo.radar.tile.request.TileRequest;
import yo.radar.tile.request.TileRequestFactory;
import yo.radar.tile.utils.TileBounds;
import yo.radar.tile.utils.TileCoordinate;
import yo.radar.tile.utils.TileUtils;
import yo.radar.tile.utils.WeatherServiceUtils;
import yo.radar.tile.view.TouchInterceptor;
import yo.radar.util.AppConfig;
import yo.radar.util.CheckerDrawable;
import yo.radar.util.Logger;

/**
 * The controller becomes the map's camera listener only once the overlays are built, so camera
 * changes before that never reach onCameraChange.
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener {
    private static final String TAG = AppConfig.LOG_PREFIX + "::TileOverlayController";

    /**
     * The same Runnable instance is posted each second while playing, so stop's removeCallbacks
     * can cancel it and it must stay one object.
     */
    private final PeriodSwitcher periodSwitcher;

    /**
     * Duration of the period span for United States and other locations.
     */
    public static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Comes from TileCacheImpl.getInstance. dispose prunes it rather than discarding it, so
     * entries in state 2 are left in it.
     */
    private final TileCacheImpl cache;

    private final TileRepository tileManager;
    private final MapTouchListener touchListener;

    /**
     * Both are fixed at construction. Together they choose the RequestApi in getRequestApi, and
     * the category alone sets the synthetic period duration.
     */
    private final WeatherServiceUtils.LocationCategory locationCategory;
    private final int variant;

    /// Settings
    private boolean playing;

    /// Tile settings
    private int zoomLevel;

    /// Status flags
    private boolean loading;
    /**
     * True while requestTimePeriodTiles is still issuing requests. isRequesting combines it with
     * the downloader's queue so onTileDataUpdated does not end a round mid-loop.
     */
    private boolean requestingTiles;
    /**
     * Set last in dispose. Tile callbacks that arrive afterwards see it and return early.
     */
    private boolean disposed;

    /// Stuff for drawing
    private Handler handler;
    /**
     * Held weakly so the controller does not keep the activity alive. renderIcon returns an empty
     * byte array once it has been collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Receives show, hide, reset and update calls. update carries the current period, the period
     * count and its index.
     */
    private TileLayer listener;
    private GoogleMap map;

    /// Stuff for tracking period data
    private List<TilePeriod> periods;
    /**
     * onCameraChange throws if this is not in periods, and findUnloadedPeriod throws if it has no
     * overlay.
     */
    private TilePeriod currentPeriod;
    /**
     * The newest period from capabilities, or the constructor's start period.
     * createSyntheticPeriods ends its series at this start time, and removeOverlayData falls back
     * to it.
     */
    private TilePeriod latestPeriod;
    /**
     * Keyed by periodKey, which is period.toString(), so lookups match periods by their text
     * rather than by object identity.
     */
    private Map<String, TileOverlayWrapper> overlays;

    /// Downloader
    private final TileDownloaderImpl tileQueue;
    /// Tile data tracking
    private Map<String, TileData> tileDataByKey = new HashMap<String,TileData>();

    /// Debug
    private DebugTileProvider debugTileProvider;
    /**
     * Created at most once and hidden, by ensureDebugOverlay when Debug.enabled is set.
     * toggleDebugOverlay flips its visibility.
     */
    private TileOverlay debugOverlay;

    /// Listeners
    public EventDispatcher periodsLoaded = new EventDispatcher();
    /**
     * Fired when loading starts: on the first tile request of a round, on a capabilities fetch, or
     * on a tile tap.
     */
    public EventDispatcher tileRequested = new EventDispatcher();
    /**
     * Fired when a capabilities fetch returns and when a tile round ends with nothing left to
     * load.
     */
    public EventDispatcher loadingFinished = new EventDispatcher();
    /**
     * Fired when capabilities are missing or lack usable image or time data.
     */
    public EventDispatcher capabilitiesFailed = new EventDispatcher();

    /**
     * Order matters here. Activity and map are stored before renderIcon and the zoom read use
     * them, and the first period is built only after the cache's init time is set.
     */
    public TileOverlayController(Activity activity, GoogleMap map, TileLayer listener,
                                 WeatherServiceUtils.LocationCategory locationCategory, int variant)
    {
        AppConfig.init(activity.getApplicationContext());
        setListener(listener);
        setActivity(activity);
        setMap(map);
        this.locationCategory = locationCategory;
        this.variant = variant;

        // Shared static counter behind getActiveTileCount, restarted for each new controller.
        TileRequest.requestCounter.set(0);

        periods = new ArrayList<TilePeriod>();
        overlays = new ConcurrentHashMap<String,TileOverlayWrapper>();

        // The fractional camera zoom becomes the integer tile zoom at which tiles are requested.
        zoomLevel = TileUtils.truncate(this.map.getCameraPosition().zoom);

        tileManager = new TileRepository();
        // Placeholder PNGs handed out by the repository: the failed image carries the refresh
        // icon, while the loading image is the plain checker background.
        tileManager.setFailedBytes(createRefreshIconBytes());
        tileManager.setLoadingBytes(createBlankIconBytes());

        // Comes from a getInstance accessor, so tiles cached by an earlier controller may still be
        // served.
        cache = TileCacheImpl.getInstance();
        cache.cancelClear();

        tileManager.setCache(cache);

        TileDownloaderImpl tileQueue = new TileDownloaderImpl();
        RequestManager requestQueue = new RequestManager();
        requestQueue.setLogging(true);
        tileQueue.setRequestQueue(requestQueue);

        TileRequestFactory requestFactory = new TileRequestFactory();
        // new Handler() binds to the constructing thread's Looper, so work posted by the request
        // factory runs on that thread.
        requestFactory.setHandler(new Handler());
        requestFactory.setManager(requestQueue);

        tileQueue.setApi(getRequestApi());
        tileQueue.setRequestFactory(requestFactory);
        this.tileQueue = tileQueue;

        tileManager.setDownloader(tileQueue);
        tileManager.setScaler(new BitmapTileScaler());
        // Each callback is re-posted to handler. The handler field is read when a callback fires,
        // which is why it can be assigned after this listener is built.
        tileManager.setListener(new TileRepositoryListener() {
            @Override
            public void onTileRequested(final RadarTile tile) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TileOverlayController.this.onTileRequest(tile);
                    }
                });

            }

            @Override
            public void onTileReady(final TileData data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TileOverlayController.this.onTileDataUpdated(data);
                    }
                });

            }
        });

        this.handler = new Handler();

        this.map.getUiSettings().setRotateGesturesEnabled(false);

        // Maps a tap to the tile under it at the current zoomLevel for the given period. A
        // StatefulTile is returned only when the repository already caches data for that tile;
        // otherwise the result is null.
        touchListener = new MapTouchListener(this.map, new MapTouchListener.TileFinder() {
            @Override
            public StatefulTile findTile(LatLng worldPosition, TilePeriod period, VisibleRegion
                    visibleRegion) {
                // Find this tile's information.
                TileCoordinate tileCoordinate = TileUtils.findTileAt(worldPosition, visibleRegion, zoomLevel);
                if (tileCoordinate == null) {
                    return null;
                }


                RadarTile tile = new RadarTile(tileCoordinate, period);
                TileData data = tileManager.getCachedTile(tile);
                if (data != null) {
                    return new StatefulTile(tile, data.state);
                }
                return null;
            }
        });
        // A tapped tile leads to reloadTile, which drops some cache entries and resets that
        // period's overlay.
        touchListener.setListener(new MapTouchListener.TileTapListener() {
            @Override
            public void onTileTapped(StatefulTile statefulTile) {
                reloadTile(statefulTile);
            }
        });

        // The keep time governs cache expiry. The init time also seeds the first period below.
        cache.setKeepTime(TileConfig.cacheDurationMillis);
        cache.setInitTime(System.currentTimeMillis());

        // One placeholder period serves as both current and latest, so currentPeriod is set before
        // showOverlays rebuilds the list.
        TilePeriod currentPeriod = new TilePeriod(cache.getInitTime());
        periods.add(currentPeriod);
        setCurrentPeriod(currentPeriod);
        this.latestPeriod = currentPeriod;

        periodSwitcher = new PeriodSwitcher();

        Logger.verbose(TAG, "init: %s", getRequestApi());
        WeatherServiceUtils.setLocationCategory(locationCategory);
    }

    /**
     * Returns null when all four corners equal (0,0), treating that as a projection with no real
     * viewport yet.
     */
    @Nullable
    private VisibleRegion getVisibleRegion() {
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLng zero = new LatLng(0,0);

        if (visibleRegion.farLeft.equals(zero) &&
                visibleRegion.nearLeft.equals(zero) &&
                visibleRegion.nearRight.equals(zero) &&
                visibleRegion.farRight.equals(zero)) {
            return null;
        }
        return visibleRegion;
    }

    /**
     * Only the first request of a loading round acts: it fires tileRequested, sets loading and
     * adds the tile to its period's overlay. Later requests are ignored until onTileDataUpdated
     * clears loading. If the period has no overlay, loading stays set with no tile recorded.
     */
    private void onTileRequest(RadarTile tile) {
        Preconditions.checkUiThread();
        if (!this.loading) {
            this.tileRequested.dispatch(null);
            this.loading = true;
            TileOverlayWrapper overlay = overlays.get(periodKey(tile.getPeriod()));
            if (overlay == null) {
                return;
            }

            overlay.addTile(tile);
        }
    }

    /**
     * True while requestTimePeriodTiles is mid-loop or the downloader still has queued work.
     * onTileDataUpdated waits for false before ending a round.
     */
    private boolean isRequesting() {
        return tileQueue.hasPending() || requestingTiles;
    }

    /**
     * Keeps the touch listener on the period being shown, so taps look up tiles of the visible
     * overlay.
     */
    private void setCurrentPeriod(TilePeriod period) {
        Preconditions.checkNotNull(period, "Current period can't be null");
        currentPeriod = period;
        touchListener.setPeriod(this.currentPeriod);
    }

    public TouchInterceptor getTouchInterceptor() {
        return touchListener;
    }

    private byte[] createRefreshIconBytes() {
       return renderIcon(true);
    }

    private byte[] createBlankIconBytes() {
        return renderIcon(false);
    }

    /**
     * Draws the CheckerDrawable background over an ICON_SIZE square. When asked, it adds the
     * refresh vector inset by ICON_PADDING on each side and tinted white at alpha 0x70. The result
     * is then PNG-encoded; PNG is lossless, so the quality value of 70 has no effect.
     */
    private byte[] renderIcon(boolean withIcon) {
        byte[] bytes;
        Activity activity = this.activityRef.get();
        if (activity != null) {
            CheckerDrawable background = new CheckerDrawable(32);

            final Bitmap bitmap = Bitmap.createBitmap(
                    AppConfig.ICON_SIZE,
                    AppConfig.ICON_SIZE,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            background.draw(canvas);
            if (withIcon) {
                Drawable iconView = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
                DrawableCompat.setTint(iconView, 0x70ffffff);
                if (iconView != null) {
                    iconView.setBounds(AppConfig.ICON_PADDING, AppConfig.ICON_PADDING, canvas.getWidth() - AppConfig.ICON_PADDING, canvas.getHeight() - AppConfig.ICON_PADDING);
                    iconView.draw(canvas);
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
            bytes = stream.toByteArray();
        } else {
            // With no activity there are no resources or theme to draw with, so an empty array is
            // returned.
            bytes = new byte[0];
        }
        return bytes;
    }

    public void setListener(TileLayer listener) {
        this.listener = listener;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Creates a map overlay backed by a RadarTileProvider for this period and inserts the period
     * into periods, re-sorting by start time. Index order therefore equals time order, which
     * findNextReadyPeriodIndex, findUnloadedPeriod and listener.update rely on.
     */
    private void addOverlay(TilePeriod period, boolean visible) {
        Logger.verbose(TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", period.getTimeText(), visible, zoomLevel);
        // create layer options
        TileOverlayOptions layerOptions = new TileOverlayOptions();
        // set tile provider
        RadarTileProvider provider = new RadarTileProvider(tileManager, period);
        // Only debug builds give the provider the UI handler.
        if (Debug.enabled) {
            provider.setHandler(handler);
        }
        periods.add(period);
        Collections.sort(periods, new Comparator<TilePeriod>() {
            @Override
            public int compare(TilePeriod lhs, TilePeriod rhs) {
                return compareStart(lhs, rhs);
            }

            public int compareStart(TilePeriod o1, TilePeriod o2) {
                // Compares the long difference by its sign instead of casting it to int, so gaps
                // beyond the int range still order correctly. For example, a 3,000,000,000 ms gap
                // gives 1, not a wrapped negative value.
                long distance = o1.getStartTime() - o2.getStartTime();
                return distance < 0 ? -1 : (distance > 0 ? 1 : 0);
            }
        });

        layerOptions.tileProvider(provider);
        // Overlays of transparent APIs get transparency 0.4, so they are drawn 60% opaque; all
        // other overlays are fully opaque.
        layerOptions.transparency(getRequestApi().isTransparent() ? 0.4f : 0.0f);
        layerOptions.visible(visible);

        TileOverlay overlay = map.addTileOverlay(layerOptions);

        overlays.put(periodKey(period), new TileOverlayWrapper(overlay));
    }

    /**
     * Does nothing when the period is already shown. Otherwise it hides the old overlay, updates
     * currentPeriod and the touch listener, then shows the new overlay.
     */
    public void showOverlayForPeriod(TilePeriod period) {
        Logger.verbose(TAG, "showOverlayForPeriod: period=%s, currentPeriod=%s", period, currentPeriod);
        if (period.equals(currentPeriod)) {
            return;
        }
        hideOverlay(currentPeriod);
        setCurrentPeriod(period);

        showOverlay(period);
    }

    /**
     * A missing overlay only logs and returns.
     */
    private void showOverlay(TilePeriod period) {
        Logger.verbose(TAG, "showOverlay: period=%s", period);
        TileOverlayWrapper overlay = overlays.get(periodKey(period));
        if (overlay == null) {
            Logger.verbose(TAG, "showOverlay: overlay NOT found!!!");
            return;
        }

        overlay.show();
    }

    /**
     * Takes one of three paths. It fetches capabilities when the API supports them and none are
     * cached, reuses the repository's last result when one is cached, or otherwise builds
     * synthetic periods. Each path clears periods before adding overlays, which drops the
     * constructor's placeholder.
     */
    @UiThread
    public void showOverlays() {
        Logger.verbose(TAG, "showOverlays");
        Preconditions.checkUiThread();

        if (getRequestApi().supportsCapabilities() && tileManager.getLastResult() == null) {
            tileRequested.dispatch(null);
            // Runs asynchronously. loadingFinished fires as soon as the result arrives, before the
            // periods are built, and periodsLoaded follows only if setupTiles succeeds.
            tileManager.loadCapabilities(new TileRepository.TileLoadCallback() {
                @Override
                public void onLoaded(Capabilities capabilities) {
                    loadingFinished.dispatch(null);
                    periods.clear();
                    if (!setupPeriods(capabilities)) {
                        capabilitiesFailed.dispatch(null);
                        return;
                    }

                    boolean ok = setupTiles(capabilities);
                    Logger.verbose(TAG, "onCapabilitiesLoaded: ok=%b", ok);
                    if (ok) {
                        periodsLoaded.dispatch(null);
                    }
                }
            });
        } else if (getRequestApi().supportsCapabilities()) {
            Capabilities capabilities = tileManager.getLastResult();
            periods.clear();
            if (!setupPeriods(capabilities)) {
                capabilitiesFailed.dispatch(null);
                return;
            }
            if (setupTiles(capabilities)) {
                periodsLoaded.dispatch(null);
            }
        } else {
            periods.clear();
            createSyntheticPeriods();
        }
    }

    /**
     * Makes the capabilities' current time the latest and current period. Returns false if
     * capabilities, the image or its current time are missing; the callers send
     * capabilitiesFailed then.
     */
    private boolean setupPeriods(Capabilities capabilities) {
        if (capabilities == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: caps null");
            return false;
        }


        ImageEntry image = capabilities.getImage(getRequestApi().getImageId());
        if (image == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: no image data");
            return false;
        }

        if (image.times.getCurrentTime() == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: current time null");
            return false;
        }

        int currentIndex = image.times.currentIndex;
        Date date = image.times.getTime(currentIndex);
        Preconditions.checkNotNull(date, "date null for " + image.times.timeStrings.get(currentIndex));
        if (date == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: imageData date null for current time position");
            return false;
        }

        if (currentIndex > image.times.timeStrings.size() - 1) {
            Logger.error(TAG, "onCapabilitiesLoaded: imageData date null for future positions");
            return false;
        }


        // Only the current time becomes a period here, and it is made both latest and current. The
        // overlay that setupTiles builds for the same time is later found through periodKey, not
        // through this object.
        TilePeriod period = new TilePeriod(date.getTime());
        period.current = true;
        latestPeriod = period;
        setCurrentPeriod(latestPeriod);
        return true;
    }

    /**
     * Repeats the checks of setupPeriods but dispatches capabilitiesFailed itself. It then applies
     * the image's zoom limits to the map, builds a window of hidden overlays around the current
     * time, and shows the current one.
     */
    private boolean setupTiles(Capabilities capabilities) {
        if (capabilities == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: caps null");
            capabilitiesFailed.dispatch(null);
            return false;
        }

        RequestApi api = getRequestApi();
        ImageEntry image = capabilities.getImage(api.getImageId());
        if (image == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: no image data");
            capabilitiesFailed.dispatch(null);
            return false;
        }

        if (image.times.getCurrentTime() == null) {
            Logger.error(TAG, "onCapabilitiesLoaded: current time null");
            capabilitiesFailed.dispatch(null);
            return false;
        }

        // Apply max and min zoom levels from capabilities
        int maxZoom = image.extent.maxZoom;
        int minZoom = image.extent.minZoom;
        Logger.verbose(TAG, "onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d", maxZoom, minZoom);
        // These limits bound later zoomIn and zoomOut calls, which round the map's limits.
        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        int maxCount;
        // Half-width of the window: six steps on each side for the two Foreca radar APIs, four
        // steps for all others.
        if (api == RequestApi.FORECA_EU_RADAR || api == RequestApi.FORECA_NA_RADAR) {
            maxCount = 6;
        } else {
            maxCount = 4;
        }

        int currentIndex = image.times.currentIndex;
        StringUtils.join("onCapabilitiesLoaded", "",
                "times=", Integer.toString(image.times.timeStrings.size()),
                "current=", Integer.toString(image.times.currentIndex));

        // Example with 20 times, current 10 and maxCount 6: start 4, end 16. With current 18
        // instead, the end is min(24, 19) = 19.
        int startIndex = currentIndex - maxCount;
        int lastIndex = currentIndex + maxCount;
        int endIndex = Math.min(lastIndex, image.times.timeStrings.size() - 1);

        // Shrink the range before the current index until it starts at 0 or later,
        // and extend the end by the same amount instead.
        if (startIndex < 0) {
            // maxCount halves until start is no longer negative; at worst it reaches 0, giving
            // start equal to currentIndex. Example: current 2 and maxCount 6 give -1 after halving
            // to 3, then 1 after halving to 1. So start is 1, and with 20 times the end is min(8 +
            // 1, 19) = 9.
            while (startIndex < 0) {
                maxCount = maxCount >> 1;
                startIndex = currentIndex - maxCount;
            }

            endIndex = Math.min(lastIndex + (currentIndex - startIndex), image.times
                    .timeStrings.size() - 1);
        }


        List<TilePeriod> periodList = new ArrayList<TilePeriod>();

        // Each time in the window becomes a period, and only the one at currentIndex is flagged
        // current. addOverlay inserts each into periods in time order.
        for (int i = startIndex; i <= endIndex; i++) {
            Date date = image.times.getTime(i);
            Preconditions.checkNotNull(date, "date null for " + image.times.timeStrings.get(i));

            if (date == null) {
                Logger.error(TAG, "onCapabilitiesLoaded: imageData date null for %s, position=%d", date, i);
                return false;
            }

            TilePeriod imagePeriod = new TilePeriod(date.getTime());
            if (i == currentIndex) {
                imagePeriod.current = true;
            }
            periodList.add(imagePeriod);

            addOverlay(imagePeriod, false);
        }

        /// We actually show overlay here (set visibility)
        showOverlay(currentPeriod);

        // The camera listener is attached only now that overlays exist, because onCameraChange
        // looks the current period up in periods.
        map.setOnCameraChangeListener(this);
        ensureDebugOverlay();
        return true;
    }

    /**
     * Without capabilities, seven periods are spaced evenly across getPeriodDuration, so the last
     * one starts exactly at latestPeriod's start. For UNITED_STATES the duration is 3,600,000 ms
     * and the step 3,600,000 / 6 = 600,000 ms: periods start 60, 50, … down to 0 minutes before
     * latest. For EU the duration is 7 h and the step is 70 minutes.
     */
    private void createSyntheticPeriods() {
        int periodCount = getPeriodCount();
        long offset = getPeriodDuration();
        // getPeriodCount returns the constant 7, so the divisor here is 6.
        long step = offset / (periodCount -1);
        long baseTime = this.latestPeriod.getStartTime() - getPeriodDuration();

        for (long i = 0; i < periodCount; i++) {
            long startTime = baseTime + step * i;
            TilePeriod period = new TilePeriod(startTime);
            if (i == (periodCount - 1)) {
                period.current = true;
            }
            addOverlay(period, false);
        }

        /// We actually show overlay here (set visibility)
        showOverlay(currentPeriod);

        map.setOnCameraChangeListener(this);
        ensureDebugOverlay();
        // Unlike the capabilities paths, periodsLoaded fires here directly, since nothing is
        // fetched.
        periodsLoaded.dispatch(null);
    }

    /**
     * Adds the debug overlay once, hidden, in debug builds; later calls find the provider set and
     * do nothing.
     */
    private void ensureDebugOverlay() {
        if (Debug.enabled && debugTileProvider == null) {
            this.debugTileProvider = new DebugTileProvider();
            TileOverlayOptions layerOptions = new TileOverlayOptions();
            layerOptions.tileProvider(this.debugTileProvider);
            layerOptions.visible(false);
            this.debugOverlay = this.map.addTileOverlay(layerOptions);
        }
    }

    /**
     * United States and OTHER locations span one hour. Every other category spans getPeriodCount
     * hours, that is seven hours.
     */
    private long getPeriodDuration() {
        switch (locationCategory) {
            case UNITED_STATES:
            case OTHER:
                return HOUR_MILLIS;
            default:
                return TimeUnit.HOURS.toMillis(getPeriodCount());
        }

    }

    /**
     * The loading signal is posted rather than sent at once, and only when a TileLayer is set.
     * Every tracked tile across all periods is checked, but only the tapped period's overlay is
     * reset.
     */
    private void reloadTile(final StatefulTile tileParams) {
        Logger.verbose(TAG, "reloadTile: tileParams=%s", tileParams);
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Mark period as loading.
                    tileRequested.dispatch(null);
                }
            });
        }

        // Drop cached tiles in state 1 or 3 so they are fetched again.
        for (String key: this.tileDataByKey.keySet()) {
            TileData tileData = this.tileDataByKey.get(key);
            if (tileData.state == 3 || tileData.state == 1) {
                this.tileManager.removeFromCache(tileData.tile);
            }
        }

        resetTileOverlay(tileParams.getPeriod());

    }

    /**
     * Only hides the overlay; the wrapper stays in overlays for a later showOverlay.
     */
    private void hideOverlay(TilePeriod period) {
        Logger.verbose(TAG, "hideOverlay: period=%s", period);
        TileOverlayWrapper overlay = overlays.get(periodKey(period));
        if (overlay == null) {
            Logger.verbose(TAG, "hideOverlay: overlay NOT found!!!");
            return;
        }

        overlay.setVisible(false);
    }

    public void zoomIn() {
        // The zoom is clamped to the map's maximum rounded to an integer, so repeated zoomIn calls
        // stop at the limit. zoomLevel itself is left to onCameraChange, which then sees the
        // change.
        int zoom = Math.min(zoomLevel + 1, Math.round(map.getMaxZoomLevel()));
        Logger.verbose(TAG, "zoomIn: zoom to %d", zoom);
        CameraPosition cameraPosition = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoom));
    }

    /**
     * Mirrors zoomIn: it steps one level down, clamped to the rounded minimum. For example,
     * zoomLevel 3 with a minimum of 2.6 rounds the minimum to 3 and stays at 3.
     */
    public void zoomOut() {
        int zoom = Math.max(zoomLevel - 1, Math.round(map.getMinZoomLevel()));
        Logger.verbose(TAG, "zoomOut: zoom to %d", zoom);
        CameraPosition cameraPosition = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoom));
    }

    /**
     * Runs on every camera move. A change of integer zoom stops playback and shows the TileLayer
     * again at the current position. A pan at the same zoom during playback marks every overlay
     * unloaded, so they count as not ready and findUnloadedPeriod returns them again.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        int newZoom = TileUtils.truncate(cameraPosition.zoom);
        boolean zoomChanged = newZoom != zoomLevel;
        Logger.verbose(TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", zoomLevel, newZoom, cameraPosition.zoom, zoomChanged);

        if (zoomChanged) {
            zoomLevel = newZoom;
            stop();

            if (this.listener != null) {
                this.listener.show();
                int currentIndex = periods.indexOf(currentPeriod);
                // An index of -1 means currentPeriod is not in periods. It is raised as an error
                // whose message carries both values.
                if (currentIndex == -1) {
                    String err = StringUtils.join("Current period index -1", "",
                            "currentPeriod=", String.valueOf(currentPeriod),
                            "periodsCount=", Integer.toString(periods.size())
                    );
                    throw new RuntimeException(err);
                }
                this.listener.update(this.currentPeriod, periods.size(), currentIndex);
            }

        } else if (this.playing) {
            markAllOverlaysUnloaded();
        }
    }

    private void markAllOverlaysUnloaded() {
        ListUtils.forEach(overlays.keySet(), new ListUtils.ItemAction<String>() {
            @Override
            public void run() {
                TileOverlayWrapper overlay = TileOverlayController.this.overlays.get(getItem());
                // Every overlay's loaded flag is cleared, so isPeriodReady reports none ready until
                // tiles come in again.
                overlay.setLoaded(false);
            }
        });
    }

    /**
     * Removes each overlay from the map through its wrapper while emptying overlays, then empties
     * periods.
     */
    private void removeOverlays() {
        Logger.verbose(TAG, "removeOverlays");
        Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = overlays.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TileOverlayWrapper> next = iterator.next();
            TileOverlayWrapper oldOverlay = next.getValue();
            oldOverlay.remove();
            iterator.remove();
        }
        periods.clear();
    }

    /**
     * Hides the shown overlay, moves currentPeriod back to latestPeriod and resets every period's
     * overlay. It then empties overlays and periods.
     */
    private void removeOverlayData() {
        Logger.verbose(TAG, "removeOverlayData");
        hideOverlay(this.currentPeriod);

        setCurrentPeriod(this.latestPeriod);

        for (TilePeriod period: periods) {
            resetTileOverlay(period);
        }

        overlays.clear();
        periods.clear();
    }


    /**
     * One tick per second. PeriodSwitcher calls this again at the end of each run, giving a
     * repeating loop that stop breaks with removeCallbacks.
     */
    private void schedulePeriodSwitch() {
        handler.postDelayed(periodSwitcher, 1000);
    }

    /**
     * Walks forward from the period after the current one, wrapping from the last index to 0, and
     * returns the first period whose overlay is loaded. If the walk reaches the current index
     * first, that index is returned. Example with 4 periods, current 3 and only period 1 ready:
     * the walk starts at 0, which is not ready, so 1 is returned.
     */
    private int findNextReadyPeriodIndex() {
        int currentIndex = periods.indexOf(currentPeriod);

        int next = currentIndex + 1;

        if (next > periods.size() - 1) {
            next = 0;
        }

        while (!isPeriodReady(periods.get(next))) {
            if (next == currentIndex) {
                return currentIndex;
            } else if (next >= periods.size() - 1) {
                next = 0;
            } else {
                next++;
            }
        }

        return next;

    }
    /**
     * A period counts as ready when its overlay wrapper reports loaded.
     */
    private boolean isPeriodReady(TilePeriod period) {
        TileOverlayWrapper overlay = overlays.get(periodKey(period));
        return overlay.isLoaded();
    }

    /**
     * Order matters. Playback stops first so no switch is pending, and the repository and
     * downloader stop before the overlays go. disposed is set last, and callbacks still arriving
     * return early on it. Cache entries in state 2 are kept and all others removed, after which
     * the cache is told to clear when expired.
     */
    public void dispose() {
        stop();
        tileManager.stop();
        tileQueue.cancel();
        removeOverlayData();
        removeOverlays();
        cache.removeMatching(new TileCacheImpl.TileFilter() {
            @Override
            public boolean matches(TileData data) {
                return data.state != 2;
            }
        });
        cache.clearWhenExpired();
        this.map.setOnCameraChangeListener(null);
        this.map.clear();
        capabilitiesFailed.removeAll();
        periodsLoaded.removeAll();
        tileRequested.removeAll();
        loadingFinished.removeAll();
        tileDataByKey.clear();
        if (this.debugTileProvider != null) {
            this.debugTileProvider.dispose();
        }
        disposed = true;
    }

    /**
     * Ignored while already playing. Otherwise the first unloaded period, with the current one
     * preferred, starts loading its visible tiles, and showPeriod starts the one-second switcher.
     */
    public void play() {
        Logger.verbose(TAG, "play");
        if (playing) {
            return;
        }

        trackEvent("play");
        playing = true;
        if (this.listener != null) {
            this.listener.reset();
        }

        // Kick off the periodLoader
        TilePeriod requestPeriod = findUnloadedPeriod();
        if (requestPeriod != null) {
            requestTimePeriodTiles(requestPeriod);
        }

        showPeriod(currentPeriod);
    }

    /**
     * Sends nothing when the engine has no tracker. The event category is the active API's
     * category.
     */
    private void trackEvent(String eventName) {
        Tracker tracker = Engine.getInstance().getTracker();
        if (tracker == null) {
            return;
        }
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getRequestApi().getCategory())
                .setAction(eventName)
                .build());
    }

    /**
     * Every visible tile is first added to the period's overlay, then each is requested from the
     * repository in turn.
     */
    private void requestTimePeriodTiles(final TilePeriod period) {
        Preconditions.checkUiThread();
        Logger.verbose(TAG, "requestTimePeriodTiles: %s", period);

        final List<TileCoordinate> visibleTiles = getVisibleTiles();
        Logger.verbose(TAG, "requestTimePeriodTiles: visibleTiles=%d", visibleTiles.size());
        // Held true during the loop so isRequesting stays true while the downloader queue is
        // briefly empty. It is cleared just before the last tile's request, so the reply to that
        // tile can end the round.
        this.requestingTiles = true;
        Logger.verbose(TAG, "requestTimePeriodTiles: requesting tile load %s", period);
        final TileOverlayWrapper overlay = overlays.get(periodKey(period));
        ListUtils.forEach(visibleTiles, new ListUtils.ItemAction<TileCoordinate>() {
            @Override
            public void run() {
                overlay.addTile(new RadarTile(getItem(), period));
            }
        });

        // Unlike the constructor's listener, this one calls the handlers directly without posting
        // and drops callbacks after dispose. Both handlers check that they run on the UI thread.
        TileRepositoryListener listener = new TileRepositoryListener() {
            @Override
            public void onTileRequested(RadarTile tile) {
                if (disposed) return;
                TileOverlayController.this.onTileRequest(tile);
            }

            @Override
            public void onTileReady(TileData data) {
                if (disposed) return;
                TileOverlayController.this.onTileDataUpdated(data);
            }
        };
        for (int i = 0; i < visibleTiles.size(); i++) {
            if (i == visibleTiles.size() - 1) {
                this.requestingTiles = false;
            }
            TileCoordinate ct = visibleTiles.get(i);

            RadarTile tile = new RadarTile(ct, period);

            this.tileManager.getTileIfReady(tile, listener);
        }
    }

    /**
     * Runs once per finished tile, and hasRequests is read before anything changes. The data is
     * stored by its cache key for reloadTile, and the tile leaves its overlay. While requests
     * remain, nothing more happens. Once none remain, a shown overlay is reset. During playback
     * the next unloaded period is then posted for loading; otherwise the round ends with
     * loadingFinished and loading is cleared.
     */
    private void onTileDataUpdated(final TileData data) {
        Preconditions.checkUiThread();
        if (disposed) return;
        final boolean hasRequests = isRequesting();
        Logger.verbose(TAG, "onTileDataUpdated: hasRequests=%b, %s", hasRequests, data.tile);
        this.tileDataByKey.put(TileCacheImpl.keyOf(data.tile), data);
        TileOverlayWrapper o = overlays.get(periodKey(data.tile.getPeriod()));
        if (o == null) {
            return;
        }
        o.removeTile(data.tile);
        if (!hasRequests) {
            if (o.isShown()) {
                resetTileOverlay(data.tile.getPeriod());
            }
            if (this.playing) {
                // Schedule the next set
                final TilePeriod nextPeriod = findUnloadedPeriod();
                if (nextPeriod == null) {
                    Logger.verbose(TAG, "onTileDataUpdated: loading finished");
                    loadingFinished.dispatch(null);
                    loading = false;
                    return;
                }
                // Posted rather than called, so the next period's requests start after this
                // callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestTimePeriodTiles(nextPeriod);
                    }
                });
            } else {
                Logger.verbose(TAG, "onTileDataUpdated: loading finished");
                loadingFinished.dispatch(null);
                loading = false;
            }
        }
    }

    /**
     * Prefers the current period, then searches from the current index to the end, then from 0 up
     * to it. Returns null once every overlay is loaded.
     */
    private TilePeriod findUnloadedPeriod() {
        // A current period without an overlay is raised as an error, because periods and overlays
        // are always built together by addOverlay.
        final TileOverlayWrapper o = overlays.get(periodKey(currentPeriod));
        if (o == null) {
            String err = StringUtils.join("Current overlay can't be null", "",
                    "overlayCount=", Integer.toString(overlays.size()),
                    "currentPeriod=", String.valueOf(currentPeriod),
                    "periodCount=", Integer.toString(periods.size())
            );
            throw new RuntimeException(err);
        }

        if (!o.isLoaded()) {
            return currentPeriod;
        }

        TilePeriod foundPeriod = null;
        int index = periods.indexOf(currentPeriod);

        // The tail search starts at the current index itself, already known to be loaded, and is
        // skipped when current is the last period. Example: 5 periods, current 2, period 3 loaded
        // and period 4 unloaded; subList(2, 5) yields period 4.
        if (index < periods.size() - 1) {
            foundPeriod = ListUtils.find(periods.subList(index, periods.size()), new ListUtils.ListFinder<TilePeriod>() {
                @Override
                protected boolean matches() {
                    TileOverlayWrapper o = overlays.get(periodKey(getItem()));
                    return !o.isLoaded();
                }
            });
        }

        // The head is searched only when nothing from the current index onward is unloaded. It
        // runs from index 0 up to, but not including, the current index.
        if (foundPeriod == null && index > 0) {
            foundPeriod = ListUtils.find(periods.subList(0, index), new ListUtils.ListFinder<TilePeriod>() {
                @Override
                protected boolean matches() {
                    TileOverlayWrapper o = overlays.get(periodKey(getItem()));
                    return !o.isLoaded();
                }
            });
        }

        return foundPeriod;
    }

    /**
     * Lists every tile between the south-west and north-east corners at zoomLevel. x runs east
     * from the south-west tile and y runs south from the north-east tile, because tile y numbers
     * grow southward.
     */
    private List<TileCoordinate> getVisibleTiles() {
        VisibleRegion visibleRegion = getVisibleRegion();
        TileBounds bounds = TileUtils.getTileBounds(visibleRegion, zoomLevel);
        TileCoordinate northEastTileNumber = bounds.getNorthEast();
        TileCoordinate southWestTileNumber = bounds.getSouthWest();
        Logger.verbose(TAG, "getTileRequestsForPeriod: visible region tile northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d", northEastTileNumber.tileX, northEastTileNumber.tileY,
                southWestTileNumber.tileX, southWestTileNumber.tileY);
        List<TileCoordinate> coords = new ArrayList<TileCoordinate>();
        for (int x = southWestTileNumber.tileX; x <= northEastTileNumber.tileX; x++) {
            for (int y = northEastTileNumber.tileY; y <= southWestTileNumber.tileY; y++) {
                // x is wrapped modulo 2^zoomLevel, so columns past the last one map back into
                // range. For example, zoom 3 has 8 columns and x 9 becomes 1.
                coords.add(new TileCoordinate(x % (1 << zoomLevel), y, zoomLevel));
            }
        }
        return coords;
    }

    /**
     * Stops playback and cancels the pending switch. Tile requests already sent are left with the
     * downloader; only the requestingTiles flag is cleared.
     */
    public void stop() {
        Logger.verbose(TAG, "stop");
        this.playing = false;
        this.handler.removeCallbacks(periodSwitcher);

        this.requestingTiles = false;
    }

    /**
     * A missing overlay only logs. This reset is used after tiles arrive, after a tap, for
     * reloadCurrentPeriod and in removeOverlayData.
     */
    private void resetTileOverlay(TilePeriod period) {
        Logger.verbose(TAG, "resetTileOverlay: period=%s", period);
        TileOverlayWrapper overlay = overlays.get(periodKey(period));
        if (overlay == null) {
            Logger.verbose(TAG, "resetTileOverlay: overlay NOT found!");
            return;
        }
        overlay.reset();
    }

    /**
     * The period's text is the key, so two periods with equal toString share one overlay entry.
     */
    private static final String periodKey(TilePeriod period) {
        return period.toString();
    }


    /**
     * Starts the switcher, hides the TileLayer and tells it which period and index are shown.
     */
    private void showPeriod(TilePeriod period) {
        schedulePeriodSwitch();
        this.listener.hide();
        int index = periods.indexOf(period);
        this.listener.update(period, periods.size(), index);
    }

    /**
     * Returns the live list, which showOverlays and dispose clear and addOverlay re-sorts.
     */
    public List<TilePeriod> getPeriods() {
        return periods;
    }

    public int getCacheSize() {
        return cache.size();
    }

    public RequestApi getRequestApi() {
        // Chooses the service by the category.
        switch (locationCategory) {
            case EU:
                return RequestApi.FORECA_EU_RADAR;
            // The United States use the NWS service only when variant is 0 and the NA radar
            // otherwise; categories not listed use the precipitation forecast.
            case UNITED_STATES:
                if (variant == 0) {
                    return RequestApi.NWS_RADAR;
                }
                return RequestApi.FORECA_NA_RADAR;
            default:
                return RequestApi.FORECA_PRECIP_FORECAST;
        }
    }

    /**
     * Reads the static request counter that the constructor resets to 0.
     */
    public int getActiveTileCount() {
            return TileRequest.requestCounter.get();
    }

    /**
     * Resets only the overlay of the current period.
     */
    public void reloadCurrentPeriod() {
        resetTileOverlay(currentPeriod);
    }

    /**
     * Does nothing until ensureDebugOverlay has created the debug overlay in a debug build.
     */
    public void toggleDebugOverlay() {
        if (this.debugOverlay != null) {
            this.debugOverlay.setVisible(!this.debugOverlay.isVisible());
        }
    }

    /**
     * One animation step. It exits without rescheduling once playing is false. Otherwise it moves
     * to the next ready period, or stays on the current one, and reschedules itself.
     */
    private class PeriodSwitcher implements Runnable {
        @Override
        public void run() {
            if (!playing) {
                Logger.verbose(TAG, "scheduleTimePeriodSwitch: run: playback stopped");
                return;
            }
            int currentIndex = periods.indexOf(currentPeriod);
            int indexToShow = findNextReadyPeriodIndex();

            Logger.verbose(TAG, "scheduleTimePeriodSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);
            hideOverlay(currentPeriod);
            // indexToShow can equal the current index, in which case the same overlay is hidden
            // and shown again.
            setCurrentPeriod(periods.get(indexToShow));

            showOverlay(currentPeriod);

            if (listener != null) {
                listener.update(currentPeriod, periods.size(), indexToShow);
            }
            schedulePeriodSwitch();
        }
    }

    /**
     * Seven is both the length of the synthetic period series and, in hours, the span for
     * categories other than United States and OTHER.
     */
    private int getPeriodCount() {
        return 7;
    }
}
