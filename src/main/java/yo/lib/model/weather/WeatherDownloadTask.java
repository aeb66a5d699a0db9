/*
 * Builds the request URL once from serverUrl and the request, then doRun fetches it with the
 * shared client, keeps the raw body, and sets either an error or the wrapped JSON result.
 */
package yo.lib.model.weather;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

import rs.lib.RsError;
import rs.lib.net.InternetAccess;
import rs.lib.net.UrlLoader;
import rs.lib.task.BackgroundTask;

/**
 * Downloads the weather of a request from the weather server and gives it as
 * {"weather": server answer, "httpHeaders": {"maxAge": Cache-Control max-age, when sent}}; the
 * JSON is null when the answer is not JSON.
 */
public class WeatherDownloadTask extends BackgroundTask<JSONObject> {
	/**
	 * The weather server's address (setting).
	 */
	public static String serverUrl = "http://127.0.0.1:8095";

	private final WeatherRequest myRequest;
	private final String myUrl;
	private String myData;

	public WeatherDownloadTask(WeatherRequest request) {
		myRequest = request;
		myUrl = serverUrl + "/weather?location=" + encode(request.locationId) + "&request=" + encode(request.requestId)
				+ (request.getProviderId() == null ? "" : "&provider=" + encode(request.getProviderId()))
				+ (request.stationId == null ? "" : "&station=" + encode(request.stationId));
	}

	@Override
	protected void doRun() {
		// When locked, no call is made and myData stays null.
		if (InternetAccess.isLocked()) {
			setError(new RsError("internetAccessLocked", "Update error"));
			return;
		}
		try (Response response = UrlLoader.getClient().newCall(new Request.Builder().url(myUrl).build()).execute()) {
			// The body is read before the status check, so debugGetData shows the server's answer
			// even for an HTTP error.
			myData = response.body().string();
			if (!response.isSuccessful()) {
				setError(new RsError("httpError", "Http error: code=" + response.code()));
				return;
			}
			JSONObject headers = new JSONObject();
			int maxAge = response.cacheControl().maxAgeSeconds();
			// OkHttp gives -1 when the answer has no max-age, and then httpHeaders stays empty.
			if (maxAge != -1) headers.put("maxAge", maxAge);
			JSONObject json = new JSONObject();
			json.put("weather", new JSONObject(myData));
			json.put("httpHeaders", headers);
			setResult(json);
		} catch (IOException e) {
			setError(new RsError(e));
		} catch (JSONException e) {
			// not JSON: no result
		}
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	public JSONObject getJson() {
		return getResult();
	}

	public String getUrl() {
		return myUrl;
	}

	public String debugGetData() {
		return myData;
	}

	private static String encode(String value) {
		// URLEncoder form-encodes, so a space becomes +; UnsupportedEncodingException is an
		// IOException, and UTF-8 is always supported.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
