/*
 * Nearby photo landscape item tagged with source near, ranked at priority 2 and initially marked
 * unavailable.
 */
package yo.host.ui.landscape;

/**
 * Nearby photo landscape
 */
public class NearLandscapeItem extends LandscapeItem {

    public String landscapeUrl;
    public boolean isKnown;
    public boolean hasManifest;

    public NearLandscapeItem(String landscapeId) {
        super("near", landscapeId);
        priority = 2;
        isAvailable = false;
        isNearby = true;
    }

}
