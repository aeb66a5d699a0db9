package yo.host.model;

public class HostModel {
	private final SubscriptionInfo mySubscriptionInfo = new SubscriptionInfo();

	public SubscriptionInfo getSubscriptionInfo() {
		return mySubscriptionInfo;
	}
}
