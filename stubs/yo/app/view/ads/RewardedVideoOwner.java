// Stands in for the ad service's rewarded video preloader: no ad is ever available here, so it never loads.
package yo.app.view.ads;

public class RewardedVideoOwner {
	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void load() {
	}
}
