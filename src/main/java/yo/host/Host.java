/*
 * Holds the app-wide HostModel, the remote config and the ad owners, all built by field
 * initializers before the constructor publishes the instance. getInstance returns null until App
 * has created the Host.
 */
package yo.host;

import rs.lib.Analytics;
import rs.lib.Services;
import rs.lib.locale.Strings;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationManager;

/**
 * The app's host: its model. The Application creates the one instance.
 */
public class Host {
	private static Host ourInstance;

	public static Host getInstance() {
		return ourInstance;
	}

	public static Host geti() { return getInstance(); }

	private final HostModel myModel = new HostModel();
	/**
	 * The app's name constant from Strings.
	 */
	public final String uiContext = Strings.APP_NAME;
	/**
	 * The same Analytics object as Services.get().analytics and Engine.analytics.
	 */
	public final Analytics analytics = Services.get().analytics;
	private final RemoteConfig myRemoteConfig = new RemoteConfig();
	private final RewardedVideoOwner myRewardedVideoOwner = new RewardedVideoOwner();
	private final AdmobInterstitialOwner myInterstitialOwner = new AdmobInterstitialOwner();

	public RemoteConfig getRemoteConfig() {
		return myRemoteConfig;
	}

	public RewardedVideoOwner getRewardedVideoOwner() {
		return myRewardedVideoOwner;
	}

	public AdmobInterstitialOwner getInterstitialOwner() {
		return myInterstitialOwner;
	}

	public Host() {
		ourInstance = this;
	}

	/**
	 * The model creates the LocationManager on the first call and then keeps returning it.
	 */
	public LocationManager getLocationManager() {
		return myModel.getLocationManager();
	}

	public HostModel getModel() {
		return myModel;
	}
}
