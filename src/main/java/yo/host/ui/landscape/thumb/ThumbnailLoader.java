/*
 * Loads landscape thumbnails into image views through Picasso and reports progress through two
 * event dispatchers. Remote landscapes go straight to Picasso with a callback that counts finished
 * paths. Local ones first try the existing thumbnail file; when that fails, a background task
 * generates it and a change event carrying the adapter position is dispatched. Requested paths are
 * recorded so that, after dispose, a shared static timer can invalidate them in Picasso's cache
 * ten minutes later, unless a new loader is constructed first. setTargetSize must be called before
 * any local load.
 */
package yo.host.ui.landscape.thumb;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.UiThread;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.collection.ListUtils;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.geom.Size;
import rs.lib.util.Assert;
import rs.lib.util.Timer;

import yo.app.R;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.android.util.ViewUtils;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.LandscapeThumbLoadTask;
import yo.lib.ui.RoundedTransformation;

public class ThumbnailLoader {

  private RoundedTransformation roundedTransform;
  private Size targetSize;
  /**
   * Dispatches a ThumbChangeEvent when a generated thumbnail file is ready, so the listener can
   * bind that position again.
   */
  public EventDispatcher changeEvents = new EventDispatcher();
  private final SkyEraserFiles thumbStorage;
  private List<String> requestedPaths = new ArrayList<>();
  /**
   * Static, so it outlives the disposed loader and is visible to the next instance, which cancels
   * the pending cache clear.
   */
  private static Timer disposeTimer;
  private boolean disposed;
  private ArrayList<String> thumbPaths = new ArrayList<>();
  /**
   * Keyed by the landscape's local path. An entry exists from task creation until its file is
   * ready, and it blocks duplicate generation meanwhile.
   */
  private Map<String, LandscapeThumbLoadTask> loadTasks = new ConcurrentHashMap<String, LandscapeThumbLoadTask>();
  public EventDispatcher loadedEvents = new EventDispatcher();
  private Set<String> finishedPaths = new HashSet<String>();
  private Picasso picasso;
  private Map<String, PicassoCallback> callbacks = new HashMap<>();

  public ThumbnailLoader(Context context) {
    // Constructing a loader while a previous one's timer is pending stops it, so the disposed
    // loader's cache entries are not invalidated.
    if (disposeTimer != null) {
      Debug.log("LandscapeThumbnailLoader", "init: removing dispose timer");
      disposeTimer.stop();
      disposeTimer.onTick.removeAll();
      disposeTimer = null;
    }
    thumbStorage = new SkyEraserFiles(context);
    picasso = Picasso.with(context);
    int roundPx = ViewUtils.dpToPx(context, 5);
    roundedTransform = new RoundedTransformation(roundPx, 0);
  }

  public void dispose() {
    Assert.uiThread();
    // Listeners are dropped right away, but the cache is cleared only when the timer ticks; the
    // disposed flag makes late task results return without dispatching.
    disposed = true;
    changeEvents.removeAll();
    loadedEvents.removeAll();
    startDisposeTimer();
  }

  private void startDisposeTimer() {
    Debug.log("LandscapeThumbnailLoader", "startDisposeTimer: ...");
    long timeout = TimeUnit.MINUTES.toMillis(10);
    disposeTimer = new Timer(timeout, 1);
    // The listener holds this loader's own requestedPaths list, so paths added before the tick are
    // invalidated too.
    DisposeListener onDispose = new DisposeListener(picasso, requestedPaths);
    disposeTimer.onTick.add(onDispose);
    disposeTimer.start();
  }

  private static void clearCache(Context context, Picasso picasso, List<String> requestedPaths) {
    Debug.log("LandscapeThumbnailLoader", "clearCache: items %d", requestedPaths.size());
    if (disposeTimer == null) {
      // timer was reset(stopped) because there are loaders that are alive
      return;
    }
    disposeTimer.dispose();
    disposeTimer = null;
    if (!requestedPaths.isEmpty()) {
      // Each recorded path is parsed as a URI and invalidated, so Picasso drops its cached image
      // for it.
      ListUtils.forEach(requestedPaths, new ListUtils.ItemAction<String>() {
        @Override
        public void run() {
          Uri uri = Uri.parse(getItem());
          picasso.invalidate(uri);
        }
      });
    }
    Debug.log("LandscapeThumbnailLoader", "clearCache: finished");

  }

  @UiThread
  public void loadThumbnail(Context context, int position, LandscapeItem landscape, ImageView target) {
    Assert.uiThread();

    // The URL is recorded once per loader, whichever branch loads it, so a later dispose can
    // invalidate it.
    if (!requestedPaths.contains(landscape.thumbnailUrl)) {
      requestedPaths.add(landscape.thumbnailUrl);
    }

    // Only landscapes whose info is present and local take the generate-on-failure path;
    // everything else, including a null info, is a plain Picasso load.
    if (landscape.landscapeInfo != null && landscape.landscapeInfo.isLocal()) {
      lazyImageLoad(position, target, landscape);
    }
    else {
      loadWithPicasso(context, landscape.thumbnailUrl, target);
    }
  }

  @UiThread
  public void loadWithPicasso(Context context, String path, ImageView target) {
    Assert.uiThread();

    PicassoCallback callback = new PicassoCallback(path);
    callbacks.put(path, callback);

    Picasso picasso = Picasso.with(context);
    if (Debug.debugMode) {
      picasso.setIndicatorsEnabled(true);
    }
    RequestCreator creator = picasso
            .load(path)
            .placeholder(R.drawable.landscape_thumb_placeholder)
            .fit()
            .transform(this.roundedTransform);
    // The callback reports both success and error to onThumbnailFinished, so a failed load still
    // counts as finished.
    creator.into(target, callback);
  }

  @UiThread
  public void lazyImageLoad(int position, ImageView target, final LandscapeItem item) {
    Assert.uiThread();

    final String path = item.landscapeInfo.getLocalPath();
    File file = new File(item.thumbnailUrl);

    target.setImageResource(R.drawable.landscape_thumb_placeholder);

    if (thumbPaths.indexOf(file.getAbsolutePath()) == -1) {
      thumbPaths.add(file.getAbsolutePath());
    }

    // While a generation task for this landscape runs, no load is started and the view keeps the
    // placeholder until the task's change event lets the caller bind it again.
    if (loadTasks.get(path) != null) {
      Debug.log("LandscapeThumbnailLoader", "lazyImageLoad: load task already exists. Skipping");
    }
    else {
      // the thumbnail is created only when loading the existing file fails
      picasso
              .load(item.thumbnailUrl)
              .placeholder(R.drawable.landscape_thumb_placeholder)
              .centerCrop()
              .resize(Math.round(targetSize.width), Math.round(targetSize.height))
              .transform(this.roundedTransform)
              .into(target, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                  // Another view of the same landscape may have started the generation meanwhile.
                  if (loadTasks.get(path) != null) return;
                  createThumbnail(position, item);
                }
              });
    }

  }

  private void createThumbnail(final int position, final LandscapeItem item) {
    Assert.uiThread();

    LandscapeInfo landscapeInfo = item.landscapeInfo;
    final String path = landscapeInfo.getLocalPath();
    Assert.check(!loadTasks.containsKey(path), "Error");

    Debug.log("LandscapeThumbnailLoader", "createThumbnail: %s", path);

    LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
    task.setLandscapeInfo(landscapeInfo);
    task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
      @Override
      public void onThumbFileReady(File file) {
        Debug.log("LandscapeThumbnailLoader", "onThumbFileReady: %s", file);
        if (disposed) {
          return;
        }
        // The task is removed before dispatch, so a lazyImageLoad made in response to the event is
        // not skipped. The new file's path is recorded so it is invalidated later.
        loadTasks.remove(path);
        requestedPaths.add(file.getAbsolutePath());
        changeEvents.dispatch(new ThumbChangeEvent(position, item));
      }
    });
    task.setThumbDir(thumbStorage.getDirPath(3));
    // Registered before execute, so requests arriving while the task runs are skipped by
    // lazyImageLoad and by onError.
    loadTasks.put(path, task);

    // The target size is passed as rounded strings; for example, a size of 312.6 by 200.2 becomes
    // "313" and "200".
    task.execute(path, String.valueOf(Math.round(targetSize.width)), String.valueOf(Math.round(targetSize.height)));
  }

  private void onThumbnailFinished(String path) {
    // Counts distinct finished paths and ignores repeats. It fires loadedEvents with a null event
    // only when the set reaches exactly two entries; further paths only make the set larger, so it
    // fires at most once per loader. Only loadWithPicasso callbacks feed it.
    if (disposed) return;

    if (finishedPaths.contains(path)) return;
    finishedPaths.add(path);

    if (2 != finishedPaths.size()) return;
    loadedEvents.dispatch(null);
  }

  public void setTargetSize(Size size) {
    this.targetSize = size;
  }


  public static class ThumbChangeEvent extends Event {

    public LandscapeItem landscape;
    public int position;

    public ThumbChangeEvent(int position, LandscapeItem landscape) {
      super("change");
      this.position = position;
      this.landscape = landscape;

    }
  }

  protected static class DisposeListener implements EventListener {

    private static Context context;
    private final List<String> paths;
    private final Picasso picasso;


    public DisposeListener(Picasso picasso, List<String> requestedPaths) {
      this.picasso = picasso;
      this.paths = requestedPaths;
    }

    @Override
    public void onEvent(Event event) {
      clearCache(context, this.picasso, paths);
    }

  }

  private class PicassoCallback implements Callback {

    private final String path;

    public PicassoCallback(String path) {
      this.path = path;
    }

    @Override
    public void onSuccess() {
      onThumbnailFinished(this.path);
    }

    @Override
    public void onError() {
      onThumbnailFinished(this.path);
    }

  }

}
