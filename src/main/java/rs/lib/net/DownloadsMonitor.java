/*
 * Records each download start, dispatches it as an event and throttles automatic repeats of the
 * same URL. notifyStart first strips the no_cache parameter, so cache-busting variants of one URL
 * compare equal. It then prunes entries older than a minute from the front of the start-ordered
 * list. For a non-manual request it counts matching non-manual entries after the latest manual
 * one, and throws once that count exceeds ten. All callers share one instance from getInstance.
 */
package rs.lib.net;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.util.Util;

public class DownloadsMonitor  {
	/**
	 * Event carrying the stripped URL, its start time, the manual flag, the caller-supplied
	 * exception used only for its stack trace in the throttle report, and a tag.
	 */
	static public class DownloadRequest extends Event {
		public DownloadRequest(String url) {
			super(null);
			this.url = url;
		}
		public String url;
		public Date time;
		public boolean manual;
		public Exception stack;
		public String tag;
	}
	public EventDispatcher events = new EventDispatcher();
	
	/**
	 * Entries are appended in start order, so the oldest is always at index 0 and pruning can stop
	 * at the first recent one.
	 */
	private ArrayList requests = new ArrayList();

	public void notifyStart(String uri, Exception stack, String tag, boolean manual) {
		Debug.log("DownloadsMonitor.notifyStart(), url=" + uri + ", manual=" + manual);
		uri = stripNoCache(uri);
		DownloadRequest request = new DownloadRequest(uri);
		Date now = request.time = new Date();
		request.manual = manual;
		request.tag = tag;
		request.stack = stack;
		
		events.dispatch(request);
		
		int i;
		int maxIterations = 1000;
		// remove old requests
		for (i = 0; i < maxIterations; i++) {
			int len = requests.size();
			if (len == 0) break;
			DownloadRequest first = (DownloadRequest)requests.get(0);
			long delay = now.getTime() - first.time.getTime();
			// An entry stays if it is 0 to 60000 ms old; one 61000 ms old is removed, and so is
			// one dated after now (negative delay).
			if (delay <= 60 * 1000 && delay >= 0) break;
			requests.remove(0);
		}
		
		// i reaches the cap only if 1000 entries were removed without hitting a recent one; any
		// older entries left over are pruned on later calls.
		if (i == maxIterations) {
			Debug.logError("Too many iterations", "");
		}
		
		int maxRequestsPerLastMinute = 10;
		
		if (!manual) {
			// check if the same url was requested during the last minute
			int len = requests.size();
			int count = 0;
			// Counting starts at the first entry. A manual request resets the count, so only
			// repeats after the latest manual one are counted.
			for (i = 0; i < len; i++) {
				DownloadRequest r = (DownloadRequest)requests.get(i);
				if (r.manual) {
					count = 0;
					continue;
				}
				if (Util.equal(r.url, request.url)) count++;
			}
			
			// The current request is not in the list yet, so with eleven matching entries already
			// recorded this call is the one that throws. Manual requests skip the check but are
			// still recorded.
			if (count > maxRequestsPerLastMinute) {
				String details = "";
				details += "uri=" + request.url + "\n";
				details += "last stack...\n" + Util.getStackTraceString(request.stack) + "\n";
				details += "log...\n" + Debug.logText;
				throw new IllegalStateException("more than " + maxRequestsPerLastMinute + " requests per minute\n" + details);
			}
		}
		
		requests.add(request);
	}
	
	/**
	 * Example: "a?x=1&no_cache=5&y=2" becomes "a?x=1&y=2". Only the first occurrence is removed,
	 * and a no_cache parameter with no following "&" throws.
	 */
	private String stripNoCache(String uri) {
		String noCachePm = "&no_cache=";
		String str;
		int index = uri.indexOf(noCachePm);
		if (index != -1) {
			str = uri.substring(index + noCachePm.length());
			int nextParamIndex = str.indexOf("&"); 
			if (nextParamIndex == -1) throw new IllegalStateException("& missing, url=" + uri);
			uri = uri.substring(0, index) + str.substring(nextParamIndex);
		}
		return uri;
	}

	static private DownloadsMonitor instance;
	/**
	 * Created lazily on first use without synchronization.
	 */
	static public DownloadsMonitor getInstance() {
		if (instance == null) instance = new DownloadsMonitor();
		return instance; 
	}
}
