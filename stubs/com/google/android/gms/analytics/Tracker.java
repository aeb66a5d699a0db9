// Stands in for Google Analytics' Tracker (com.google.android.gms.analytics, play-services-analytics is not served): keeps and logs the hits.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private String myScreenName;
	private final List<Map<String, String>> myHits = Collections.synchronizedList(new ArrayList<>());

	public void setScreenName(String screenName) {
		myScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<>(hit);
		if (myScreenName != null) sent.put("&cd", myScreenName);
		myHits.add(sent);
		Log.i("Tracker", "hit " + sent);
	}
}
