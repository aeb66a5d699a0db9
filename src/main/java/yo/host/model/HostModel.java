package yo.host.model;

import rs.lib.Engine;

public class HostModel {
	/** The store page of this app's own package. */
	public static String getStoreUrl() {
		return "https://play.google.com/store/apps/details?id=" + Engine.getInstance().getContext().getPackageName();
	}

	private final SubscriptionInfo mySubscriptionInfo = new SubscriptionInfo();

	public SubscriptionInfo getSubscriptionInfo() {
		return mySubscriptionInfo;
	}
}
