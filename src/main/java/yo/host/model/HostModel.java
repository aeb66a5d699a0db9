package yo.host.model;

import rs.lib.Engine;
import yo.lib.model.location.LocationManager;
import yo.app.view.ads.AdsModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class HostModel {
	/** The store page of this app's own package. */
	public static String getStoreUrl() {
		// Needs the Engine, so this works only after App.onCreate.
		return "https://play.google.com/store/apps/details?id=" + Engine.getInstance().getContext().getPackageName();
	}

	private final SubscriptionInfo mySubscriptionInfo = new SubscriptionInfo();
	/**
	 * Static, so it applies to every model instance.
	 */
	public static boolean adsDisabled = false;
	/** Unlocks every landscape; stays false, only a test's own code may set it. */
	public static boolean debugUnlock = false;
	private final AdsModel myAdsModel = new AdsModel();
	private final LandscapeModel myLandscapeModel = new LandscapeModel();

	/** This build is the primary edition. */
	public static boolean isSecondaryEdition() {
		return false;
	}

	public AdsModel getAdsModel() {
		return myAdsModel;
	}

	public LandscapeModel getLandscapeModel() {
		return myLandscapeModel;
	}

	/**
	 * The same object as getLandscapeModel().
	 */
	public LandscapeModel getLandscapeManager() { return getLandscapeModel(); }

	/** The landscape chosen for the location; null when none. */
	public String getLandscapeIdForLocation(String locationId) {
		LocationInfo info = LocationInfoCollection.geti().get(getLocationManager().resolveId(locationId));
		// Null when the collection has no info for the resolved id.
		return info == null ? null : info.resolveLandscapeId();
	}

	private LocationManager myLocationManager;

	public LocationManager getLocationManager() {
		// Built on first use rather than with the model. There is no lock, so the first call must
		// come from one thread.
		if (myLocationManager == null) myLocationManager = new LocationManager();
		return myLocationManager;
	}

	public SubscriptionInfo getSubscriptionInfo() {
		return mySubscriptionInfo;
	}
}
