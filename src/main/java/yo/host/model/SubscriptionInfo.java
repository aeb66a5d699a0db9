package yo.host.model;

/**
 * What the user has paid for. No purchase can be made in this build, so both answer false.
 */
public class SubscriptionInfo {
	/**
	 * Always false, as is isPurchased, so callers never see a paid state.
	 */
	public boolean isPaid() {
		return false;
	}

	public boolean isPurchased() {
		return false;
	}

	/** Whether the landscape is shown as a demo of the full version; every built-in landscape is free here. */
	public boolean isDemoLandscape(String landscapeId) {
		return false;
	}
}
