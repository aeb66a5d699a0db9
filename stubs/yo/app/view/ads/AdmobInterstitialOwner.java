// Stands in for the ad service's interstitial preloader: no ad is ever available here, so it never loads.
package yo.app.view.ads;

public class AdmobInterstitialOwner {
	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void load() {
	}
}
