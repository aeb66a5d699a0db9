/*
 * Downloads a URL's whole body into memory on a new background thread. It reports start, progress,
 * completion or error as LoaderEvents sent to the thread controller captured at construction. load
 * must run on the engine's main thread: it registers the start with DownloadsMonitor (which may
 * throw to throttle), updates the Debug counters and starts the worker. The worker checks
 * InternetAccess and runs the request on a static OkHttp client with ten-second timeouts. It then
 * copies the body in chunks, dispatching progress, and stores the bytes for getData.
 */
package rs.lib.net;

import okhttp3.logging.HttpLoggingInterceptor;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.RsError;
import rs.lib.event.ThreadEventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadUtil;
import rs.lib.util.Util;

public class UrlLoader extends ThreadEventDispatcher {
	
	/**
	 * Passed to DownloadsMonitor, whose throttle report prints this exception's stack trace.
	 */
	public Exception exception;
	
	public boolean manual;
	
	public String tag;
	
	private String url;
	
	/**
	 * Set on the worker thread just before onLoaderComplete, so read it after that event.
	 */
	private byte[] data;
	
	/**
	 * OkHttp reports -1 when the length is unknown, and that value is passed on as the progress
	 * total.
	 */
	private int contentLength;
	
	private int bytesRead;
	
	public byte[] getData () {
		return this.data;
	}
	
	/**
	 * Captured when the loader is constructed, so events go to the creating thread's controller,
	 * not to the thread that calls load.
	 */
	private final ThreadController handler = ThreadUtil.getCurrentController();

    private static OkHttpClient client;

    public static OkHttpClient getClient() {
        return client;
    }

	// Statics
	static {
		OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Debug.log(String.format("OkHttpClient::request %s", message));
            }
        });
        HttpLoggingInterceptor.Level level = Debug.debug ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.NONE;
        interceptor.setLevel(level);
        okBuilder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).addInterceptor(interceptor).writeTimeout(10, TimeUnit.SECONDS);
		client = okBuilder.build();
	}
    public static OkHttpClient getHttpClient() {
        return client;
    }
	
	private Runnable worker = new Runnable() {
		@Override
		public void run() {
			
			// onLoaderStart is sent before the lock check, so a locked run still sees start
			// followed by an error.
			dispatchEvent(new LoaderEvent("onLoaderStart"), handler);

			if (InternetAccess.isLocked()) {
				handleException(new RsError("internetAccessLocked", "Update error"));
				return;
			}

			Request.Builder okBuilder = new Request.Builder();
			try {
				// Request.Builder.url throws IllegalArgumentException for an unparsable URL; the
				// string is recorded in Crashlytics before the error event.
				okBuilder.url(url);
			} catch (IllegalArgumentException e) {
				Crashlytics.setString("myUrl", url);
				Crashlytics.logException(e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), handler);
				return;
			}
					Request request = okBuilder
							.build();
					
			try {
				// execute blocks the worker thread; a connect, read or write timeout surfaces as
				// SocketTimeoutException.
				Response response = client.newCall(request).execute();
				
				if (response == null) {
					log("response null");
					RsError error = new RsError("error", "response null");
					dispatchEvent(new LoaderEvent("onLoaderIOError", error), handler);
					return;
				}
				
				handleResponse(response);
						
			} catch (SocketTimeoutException e) {
				Debug.log("timeout error...\n" + e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), handler);
			} catch (IOException e) {
				log("error=%s", e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), handler);
			} catch (Exception e) {
				log("error=%s", e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), handler);
			}
			// Locked on Debug.class because load increments this counter on the main thread while
			// workers decrement it.
			synchronized (Debug.class) {
				Debug.runningDownloadCount--;
			}
		}
		
		private void handleResponse(Response response) {
			InputStream input = null;
			ByteArrayOutputStream output = null;
			try {
				int responseCode = response.code();
				boolean responseSuccess = response.isSuccessful();
				
				log("response code=%d, successful=%b", responseCode, responseSuccess);
				
				// Any non-2xx code closes the response and reports an error; no data is stored.
				if (!responseSuccess) {
					response.close();
					handleException(new Exception("Http error: code=" + responseCode));
					return;
				}
				
				long contentLength = response.body().contentLength();
				log("response contentLength=%d", contentLength);
				// Narrowed to int for the progress events.
				UrlLoader.this.contentLength = (int)contentLength;
				
				input = new BufferedInputStream(response.body().byteStream());
				output = new ByteArrayOutputStream();
				copy(input, output);
				data = output.toByteArray();
				log("reading response data finished");
				dispatchEvent(new LoaderEvent("onLoaderComplete"), handler);
				
			} catch (IOException e) {
				log("handle response error=%s", e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), handler);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ignored) {}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException ignored) {}
				}		
			}
		}
		
		private void handleException(Exception e) {
			dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), handler);
		}		
		
		private void log(String message, Object... args) {
			// logging is disabled
		}
	};
	
	
	public UrlLoader () {
	}
	
	
	public void load(String url) {
		// Enforced because the start registration and counters are not otherwise synchronized.
		if (Engine.getInstance().mainThreadController.getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException("Main thread expected");
		}
		this.url = url;
		bytesRead = 0;
		// notifyStart may throw before the counters change or any thread starts.
		DownloadsMonitor.getInstance().notifyStart(url, this.exception, this.tag, this.manual);
		Debug.totalDownloadCount++;

		synchronized (Debug.class) {
			Debug.runningDownloadCount++;
		}
		try {
			// Each load spawns a fresh thread; if the VM cannot create one, the OutOfMemoryError
			// is rethrown with the download counts and a state dump.
			new Thread(worker).start();
		} catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Debug.runningDownloadCount + ", total=" + Debug.totalDownloadCount + "\n" + Debug.dumpState() + "\ncaused by " + Util.getStackTraceString(e));
		}
	}
	
	public void cancel() {
	}

	/**
	 * Progress is cumulative because bytesRead is reset only in load. For a 10000-byte body read
	 * as 4096, 4096 and 1808, the events report 4096, 8192 and 10000 against contentLength.
	 */
	private void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4 * 1024];
		int n = 0;
		while ((n = input.read(buffer)) != -1) {
			bytesRead += n;
			output.write(buffer, 0, n);
			dispatchEvent(new LoaderEvent("onLoaderProgress", bytesRead, contentLength), handler);
		}
	}

}
