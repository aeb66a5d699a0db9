package yo.radar.tile.request;

import android.support.annotation.UiThread;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.EventDispatcher;
import yo.radar.tile.RequestApi;

/**
 * Base for one asynchronous tile load. Subclasses run their work on the executor set through
 * setExecutor and report completion through listeners. isSuccess() is the success flag read by
 * the receivers.
 */
public abstract class TileRequest<T> {

    public static AtomicInteger requestCounter = new AtomicInteger();
    public EventDispatcher listeners = new EventDispatcher();

    private T data;
    private boolean fromCache;
    private boolean success;
    private Executor executor;
    protected RequestApi api;

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    /**
     * Returns request result (loaded data)
     */
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Means the load produced a result. Failed loads still dispatch to listeners, with this left
     * false.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Start request loading
     */
    @UiThread
    public abstract void load();

    /**
     * Must be set before load(), because load implementations call getExecutor().execute.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setApi(RequestApi provider) {
        this.api = provider;
    }

}
