// Stands in for the ad service's settings: ads are on in this edition (though none is ever available).
package yo.app.view.ads;

public class AdsModel {
	public boolean isEnabled() {
		return true;
	}
}
