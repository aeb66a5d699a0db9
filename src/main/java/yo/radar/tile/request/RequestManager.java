/*
 * Runs image tile requests on a fixed pool of six threads and hands each finished one to a single
 * RequestListener. submit hooks the request's completion event to onRequestFinished before
 * starting it on the pool, and a SerialExecutor over the same pool serves work that must run one
 * task at a time. cancelAll drops queued work but leaves the manager usable. release also sets
 * cancelled, which nothing clears, so every later result is dropped.
 */
package yo.radar.tile.request;

import com.androidnetworking.AndroidNetworking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class RequestManager {

    public static final String TAG = AppConfig.LOG_PREFIX + "::RequestManager";
    private final ThreadPoolExecutor threadPool;
    private final SerialExecutor serialExecutor;
    private final ArrayBlockingQueue<String> pendingUrls;
    private final Map<String, List<TileRequest>> requestsByUrl;
    private volatile boolean cancelled;
    private boolean idle = false;
    private int priority = 2;
    private boolean logging;
    private RequestListener listener;
    private int count = 0;

    public RequestManager() {
        ArrayBlockingQueue<Runnable> tasks = new ArrayBlockingQueue<Runnable>(8000, true);
        pendingUrls = new ArrayBlockingQueue<String>(100, true);
        requestsByUrl = new HashMap<String, List<TileRequest>>();
        // Core and maximum size are both six, so extra tasks wait in the fair 8000-slot queue;
        // once that queue is full, or after shutdown, execute rejects new tasks with
        // RejectedExecutionException.
        threadPool = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, tasks);
        serialExecutor = new SerialExecutor(threadPool);
    }

    public void submit(final ImageRequest request) {
        // The listener is attached before load, so a completion can't fire before anyone hears it.
        request.listeners.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                onRequestFinished(request.isSuccess(), request);
            }
        });
        request.setExecutor(threadPool);
        request.load();
    }

    public synchronized void cancelAll() {
        Logger.verbose(TAG, "cancelAll: ");
        AndroidNetworking.cancelAll();
        // Only waiting tasks are removed; tasks already on a thread keep running and still report
        // through onRequestFinished unless cancelled is set.
        this.threadPool.getQueue().clear();
        this.pendingUrls.clear();
        this.requestsByUrl.clear();
    }

    /**
     * Handles single request result
     */
    public void onRequestFinished(boolean ok, ImageRequest result) {
        log("onRequestFinished: success=%b, request=%s", ok, result);
        if (cancelled) {
            return;
        }
        result.setFromCache(true);

        // With no listener, before setListener or after release, the result is simply dropped.
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void log(String format, Object... args) {
        if (logging) {

        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    /**
     * The order matters. cancelled is set first, so results from tasks still running are ignored
     * while queues are cleared and the listener is detached. The pool is then shut down, so its
     * threads end once the running tasks finish.
     */
    public void release() {
        this.cancelled = true;
        this.cancelAll();
        this.listener = null;
        this.threadPool.shutdown();
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public interface RequestListener {
        void onResult(ImageRequest response);
    }
}
