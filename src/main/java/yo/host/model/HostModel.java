package yo.host.model;

import yo.lib.model.location.LocationManager;

public class HostModel {
	private final SubscriptionInfo mySubscriptionInfo = new SubscriptionInfo();

	private LocationManager myLocationManager;

	public LocationManager getLocationManager() {
		if (myLocationManager == null) myLocationManager = new LocationManager();
		return myLocationManager;
	}

	public SubscriptionInfo getSubscriptionInfo() {
		return mySubscriptionInfo;
	}
}
