/*
 * Wraps the Foreca API with token handling. Each getCapabilities or getTile call first makes sure
 * a bearer token exists, logging in synchronously when none is held. It then executes the Retrofit
 * call on the calling thread and reports an analytics event. The token field is shared across
 * worker threads: authenticate is synchronized, and the getters copy the field once before using
 * it. A 401 reply marks the token expired and logs in again, but the current call still returns
 * null.
 */
package yo.radar.foreca.api;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.Engine;
import rs.lib.net.UrlLoader;

import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;
import yo.radar.tile.TileConfig;

import static yo.radar.util.AppConfig.LOG_PREFIX;
import static yo.radar.util.Logger.error;
import static yo.radar.util.Logger.verbose;

/**
 * Convenience class to encapsulate Foreca web API and authentication process.
 */
public class ForecaWebClient {
    /**
     * Shared UTC formatter for request times and for parsing TimeSeries entries; SimpleDateFormat
     * is not thread-safe, so worker threads format with a copy of it.
     */
    public static final SimpleDateFormat utcFormat;
    public static final String TAG = LOG_PREFIX + "::" + ForecaWebClient.class.getSimpleName();

    static {
        // A fixed English locale keeps the formatted text independent of the device locale.
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
        // The Z in the pattern is a literal, so the zone must be UTC for the text to mean UTC.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Retrofit proxy created once in the constructor and used for every call.
     */
    private ForecaApi api;
    /**
     * Null until the first successful login; authenticate clears it before each new login, and the
     * getters read it without a lock.
     */
    private AuthToken token;

    public ForecaWebClient() {
        // The Gson converter maps the JSON replies to Capabilities and AuthToken, and the HTTP
        // client is the one shared through UrlLoader.
        api = (new Retrofit.Builder()).baseUrl(TileConfig.getInstance().getForecaBaseUrl())
                .addConverterFactory(GsonConverterFactory.create()).client(UrlLoader.getHttpClient())
                .build().create(ForecaApi.class);
    }

    @WorkerThread
    @Nullable
    public Capabilities getCapabilities() {
	    Capabilities result = null;

	    // Authenticates lazily on first use; if that fails, no request is sent. The token is read
	    // once, as another worker's authenticate may clear the field meanwhile.
	    AuthToken token = this.token;
	    if (token == null && (!authenticate() || (token = this.token) == null)) {
            return result;
        }

        Call<Capabilities> req = this.api.getCapabilities(token.getAuthHeader());

        try {
            // execute blocks this thread; a network failure raises IOException, which the catch
            // logs, and the method returns null.
            Response<Capabilities> resp = req.execute();

            // An event is sent for every reply received, successful or not.
            sendAnalytics("caps");

            if (resp == null) {
                error(TAG, "getCapabilities: resp null");
                return result;
            }

            verbose(TAG, "getCapabilities: resp code=%d", resp.code());

            if (resp.isSuccessful()) {
                result = resp.body();
            } else {
                int code = resp.code();
                // A 401 triggers re-authentication, but this call still returns null; only a later
                // call can succeed. The rejected token counts as expired, so a login follows unless
                // another worker has already replaced it.
                if (code == 401) {
                    token.expiresIn = 0;
                    authenticate();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the image bytes, an empty array for a 400 reply, or null when login fails, the
     * network fails or any other error code arrives.
     */
    public byte[] getTile(int x, int y, int z, int id, long dateMillis) {
        byte[] result = null;

        AuthToken token = this.token;
        if (token == null && (!authenticate() || (token = this.token) == null)) {
            return result;
        }

        // The period start is sent in the same UTC pattern that TimeSeries parses, so a time
        // listed by the server maps back to the same request text.
        Date date = new Date(dateMillis);
        String dateString = ((SimpleDateFormat) utcFormat.clone()).format(date);

        Call<ResponseBody> req = this.api.getTile(z, x, y, dateString, id, token.getAuthHeader());

        try {
            verbose(TAG, "getTile: x=%d, y=%d, z=%d, id=%d %s", x, y, z, id, dateString);
            Response<ResponseBody> resp = req.execute();

            sendAnalytics("tile");

            if (resp == null) {
                error(TAG, "getTile: resp null");
                return result;
            }

            verbose(TAG, "getTile: resp code=%d", resp.code());

            if (resp.isSuccessful()) {
                // Because the call is streamed, the body is read fully here on the worker thread.
                result = resp.body().bytes();
            } else {
                int code = resp.code();
                if (code == 400) {
                    // Returns early, skipping the error-body log below.
                    return new byte[0];
                } else if (code == 401) {
                    // Same 401 handling as in getCapabilities; control then falls through to log
                    // the error body and return null.
                    token.expiresIn = 0;
                    authenticate();
                }
                verbose(TAG, "getTile: error=%s", resp.errorBody().string());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Synchronized, so concurrent workers log in only once: a thread that waited on the lock finds
     * the fresh, valid token and returns true without sending a request. The result is true only
     * when a valid token is held afterwards.
     */
    private synchronized boolean authenticate() {
        if (this.token != null && isTokenValid()) {
            return true;
        }

        // Cleared before the request, so after a failed login the field stays null and the next
        // call tries again.
        this.token = null;
        boolean result = false;

        Call<AuthToken> req = this.api.authorize(TileConfig.getInstance().getForecaUser(),
                TileConfig.getInstance().getForecaPassword());

        try {
            Response<AuthToken> resp = req.execute();

            sendAnalytics("auth");

            if (resp == null) {
                error(TAG, "authenticate: resp null");
                return result;
            }

            verbose(TAG, "authenticate: resp code=%d", resp.code());

            if (resp.isSuccessful()) {
                AuthToken token = resp.body();
                // Local receipt time; isTokenValid measures expiry from here.
                token.timestamp = System.currentTimeMillis();
                // The header value is built once and reused for every later request.
                token.setAuthHeader("Bearer " + token.getAccessToken());
                this.token = token;
                result = true;
            } else {
                error(TAG, "authenticate: error");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Needs a non-null token and compares whole elapsed seconds with expiresIn. For example, with
     * expiresIn 3600, 3599.9 s truncates to 3599 and the token is still valid. An expiresIn of 0
     * is never valid.
     */
    private boolean isTokenValid() {
        long diff = System.currentTimeMillis() - this.token.timestamp;
        return TimeUnit.MILLISECONDS.toSeconds(diff) < this.token.expiresIn;
    }

    private void sendAnalytics(String action) {
        // With no tracker available, no event is sent.
        Tracker tracker = Engine.getInstance().getTracker();
        if (tracker == null)
            return;
        // All events share one category and action; the label (auth, caps or tile) tells them
        // apart.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("radar_foreca")
                .setAction("download")
                .setLabel(action)
                .build());
    }
}
