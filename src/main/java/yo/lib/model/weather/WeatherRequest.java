/*
 * Holds the fields of one weather request; location, request and provider ids together pick a
 * running task in WeatherManager and a cache row in WeatherLoadFromCacheTask.
 */
package yo.lib.model.weather;

/**
 * One weather request: location, kind ("current" or "forecast"), provider and station (null for
 * the server's choice).
 */
public class WeatherRequest {
	public String locationId;
	public String requestId;
	public String stationId;
	public boolean ignoreLocalCache = false;
	public boolean background = false;
	public Object clientItem;
	/**
	 * Set only by the constructor, unlike the public fields, so a request's provider stays fixed.
	 */
	private String myProviderId;

	public WeatherRequest(String locationId, String requestId, String providerId) {
		this.locationId = locationId;
		this.requestId = requestId;
		myProviderId = providerId;
	}

	public String getProviderId() {
		return myProviderId;
	}

	@Override
	public String toString() {
		return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + myProviderId
				+ ", stationId=" + stationId + ", ignoreLocalCache=" + ignoreLocalCache + ", background=" + background;
	}
}
