// Stands in for Google Analytics' HitBuilders (com.google.android.gms.analytics, play-services-analytics is not served): builds a hit as its parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> myHit = new HashMap<>();

		public EventBuilder() {
			myHit.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			myHit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			myHit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			myHit.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(myHit);
		}
	}
}
