/*
 * Opens a streaming GET through the shared client from UrlLoader and returns the body stream. It
 * returns null when internet access is locked, when the response is null or not successful, or
 * when the URL is malformed or I/O fails. These failures are only logged.
 */
package rs.lib.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Debug;

public class OkHttpUtil {

	public static InputStream openStream(Uri uri) {
		log("fromOKHttp: uri=%s", uri);
		try {
				OkHttpClient client = UrlLoader.getClient();
				Request request = new Request.Builder()
						.url(new URL(uri.toString()))
						.build();
			
			// The lock is checked after the request is built but before any network call, and
			// gives the same null as other failures.
			if (InternetAccess.isLocked()) return null;
			
			Response response = client.newCall(request).execute();
			
			if (response == null) {
				log("fromOKHttp: response null");
				return null;
			}
			
			int responseCode = response.code();
			boolean responseSuccess = response.isSuccessful();
			
			// On this path the response is closed and no stream is returned.
			if (!response.isSuccessful()) {
				log("fromOKHttp: response code=%d, success=%b", responseCode, responseSuccess);
				response.close();
				return null;
			}
			
			// The response is not closed here; the caller owns the stream and closing it releases
			// the response.
			return response.body().byteStream();
			
		} catch (MalformedURLException e) {
			Debug.logException(e);
		} catch (IOException e) {
			Debug.logException(e);
		}
		return null;
	}
	
	private static void log(String message, Object... args) {
		String str = "OkHttpUtil: " + message;
		// The message is a format pattern, so a literal percent sign in it must be written as %%.
		str = String.format(str, args);
		Debug.log(str);
	}

}
