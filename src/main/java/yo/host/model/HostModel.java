package yo.host.model;

import rs.lib.Engine;
import yo.lib.model.location.LocationManager;

public class HostModel {
	/** The store page of this app's own package. */
	public static String getStoreUrl() {
		return "https://play.google.com/store/apps/details?id=" + Engine.getInstance().getContext().getPackageName();
	}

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
