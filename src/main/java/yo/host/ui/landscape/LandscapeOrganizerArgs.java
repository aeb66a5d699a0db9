/*
 * Collects the organizer's launch options from an Intent into public fields, then adds location
 * data taken from the host model. fromIntent reads each flag with its default, resolves the
 * location info, using the city when the server names one, and, for the home location with
 * geolocation outside selection mode, decides whether the geolocation differs from the last one
 * stored in options. LandscapeListProvider and PhotoLandscapeCardController read these fields
 * through applyArgs.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.Debug;
import rs.lib.util.ObjectUtil;
import yo.host.Host;
import yo.host.model.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerArgs {

    //what is the last/selected landscape
    public String currentLandscapeId;

    //what is selected on the ui
    public String selectedLandscapeId;

    public String locationId;
    public String resolvedLocationId;
    public LocationInfo resolvedLocationInfo;


    public boolean openEnabled;
    public boolean openCameraEnabled;
    public boolean editEnabled;
    public boolean galleryAndCameraDiscovery;
    public boolean showNew;
    public boolean showDefaultLandscape;

    public boolean landscapeSelectionMode;

    public boolean isHomeGeoLocation;

    public boolean isNewGeoLocation;

    public boolean confirmScopeChange;

    public static LandscapeOrganizerArgs fromIntent(Intent intent) {
        // getExtras returns null when the intent carries no extras, so callers must always put at
        // least one extra.
        Bundle extras = intent.getExtras();
        String currentLandscapeId = extras.getString("extra_current_landscape", null);
        LandscapeOrganizerArgs result = new LandscapeOrganizerArgs();
        result.currentLandscapeId = currentLandscapeId;
        result.showNew = intent.getBooleanExtra("extra_show_new", false);
        result.locationId = intent.getStringExtra("locationId");
        result.resolvedLocationId = intent.getStringExtra("resolvedLocationId");
        result.showDefaultLandscape = intent.getBooleanExtra("extra_show_default_landscape", false);
        result.selectedLandscapeId = intent.getStringExtra("selectedLandscapeId");

        result.editEnabled = intent.getBooleanExtra("extra_edit_enabled", false);
        // openEnabled and openCameraEnabled default to true; every other flag read here defaults
        // to false.
        result.openEnabled = intent.getBooleanExtra("openEnabled", true);
        result.openCameraEnabled = intent.getBooleanExtra("extra_open_camera_enabled", true);
        result.galleryAndCameraDiscovery = intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
        // Runs after resolvedLocationId has been read, because resolveLocationInfo depends on it.
        result.resolveLocationInfo(intent);

        LocationManager locationManager = Host.geti().getModel().getLocationManager();

        result.landscapeSelectionMode = intent.getBooleanExtra("extra_landscape_selection_mode", false);

        // In selection mode isHomeGeoLocation stays false, which also skips the new-geolocation
        // check below.
        if (!result.landscapeSelectionMode) {
            result.isHomeGeoLocation = Location.ID_HOME.equals(locationManager.getSelectedId()) && locationManager.isGeoLocationEnabled();
        }

        if (result.isHomeGeoLocation) {
            LocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
            String geoLocationId = geoLocationInfo.getLocationId();
            String lastGeoLocationId = Options.geoLocation.getLastId();
            // True only when a previous id is stored and differs, e.g. last 123 and now 456 gives
            // true; no stored id gives false.
            result.isNewGeoLocation = lastGeoLocationId != null && !ObjectUtil.equal(lastGeoLocationId, geoLocationId);
            Debug.log("LandscapeOrganizerController.init(), lastGeoLocationId=" + lastGeoLocationId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + result.isNewGeoLocation);
        }


        return result;
    }

    private void resolveLocationInfo(Intent intent) {

        LocationInfo locationInfo;

        // Without an id from the intent, the selected location is resolved instead; the local
        // variable shadows the field, so the field stays null.
        if (resolvedLocationId == null) {
            LocationManager locationManager = Host.geti().getModel().getLocationManager();
            String selectedId = locationManager.getSelectedId();
            String resolvedLocationId = locationManager.resolveId(selectedId);
            locationInfo = LocationInfoCollection.geti().get(resolvedLocationId);
        } else {
            locationInfo = LocationInfoCollection.geti().get(resolvedLocationId);
        }

        // city location
        String cityId = locationInfo.getServerInfo().getCityId();
        LocationInfo cityInfo = null;
        if (cityId != null) {
            cityInfo = LocationInfoCollection.geti().get(cityId);
        }

        // When the server names a city, the city's info is used even if that lookup returned null.
        resolvedLocationInfo = cityId != null ? cityInfo : locationInfo;
    }

}
