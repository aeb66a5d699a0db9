/*
 * Builds the URL of a radar image for one tile. The tile's box is first computed in Web Mercator
 * meters. The static locationCategory then picks the template: UNITED_STATES uses the NWS map
 * export with a start and end time, and every other category uses a WMS GetMap request with only
 * the start time, formatted in UTC. setLocationCategory must be called with a non-US category
 * before buildMapUrl takes the WMS branch, because only that call creates dateFormat.
 */
package yo.radar.tile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.radar.util.AppConfig;

public class WeatherServiceUtils {

    // Min, Max mercator X and Y coordinates.
    private static final double[] mercatorBounds = {-20037508.34789244, 20037508.34789244};

    /**
     * Starts as UNITED_STATES, the one branch that needs no dateFormat.
     */
    private static LocationCategory locationCategory = LocationCategory.UNITED_STATES;

    // The NWS map export's host, a setting that runs and tests point at a stand-in.
    public static String nwsHost = "http://nowcoast.noaa.gov";

    private static SimpleDateFormat dateFormat;

    public enum LocationCategory {
        CANADA("canada"),
        UNITED_STATES("usa"),
        OTHER("other"),
        EU("eu");

        private String code;

        LocationCategory(String code) {
            this.code = code;
        }

        /**
         * Matching ignores case, so "USA" gives UNITED_STATES; an unknown or null code gives null.
         */
        public static LocationCategory fromCode(String code) {
            for (LocationCategory category : values()) {
                if (category.code.equalsIgnoreCase(code)) {
                    return category;
                }
            }

            return null;
        }

        public String getCode() {
            return code;
        }
    }

    // Transforms tileX, tileY and zoom into a bounding box in mercator metric coordinates.
    protected static float[] computeBounds(int tileX, int tileY, int zoom) {
        // 2^zoom tiles per row for current zoom level
        float tileWidth = (float)(2 * mercatorBounds[1] / Math.pow(2, zoom));

        // The order is minX, maxX, minY, maxY, with Y counted down from the top because tile rows
        // grow south. At zoom 1 the tile width is 20037508.34, so tile (0, 0) spans X from
        // -20037508.34 to 0 and Y from 0 to 20037508.34. The values are floats, so at this size
        // they are rounded to a 2-meter step.
        return new float[] {
                (float) (mercatorBounds[0] + tileX * tileWidth),
                (float) (mercatorBounds[0] + (tileX + 1) * tileWidth),
                (float) (mercatorBounds[1] - (tileY + 1) * tileWidth),
                (float) (mercatorBounds[1] - tileY * tileWidth)};
    }

    public static String buildMapUrl(int tileX, int tileY, int tileZoom, long startTime, long endTime) {
        float[] bbox = computeBounds(tileX, tileY, tileZoom);

        // Reordered to minX, minY, maxX, maxY, the order the bbox parameter takes.
        String bboxValue = Float.toString(bbox[0])
                + "," + Float.toString(bbox[2])
                + "," + Float.toString(bbox[1])
                + "," + Float.toString(bbox[3]);

        String url;
        // A null category, which fromCode can return, makes this switch throw
        // NullPointerException.
        switch (locationCategory) {
            case UNITED_STATES:
                // startTime and endTime are epoch milliseconds, as the other branch's new
                // Date(startTime) reads them, and they are sent as one range joined by an encoded
                // comma.
                url = nwsHost + "/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?"
                    + "dpi=" + Integer.toString(AppConfig.DPI)
                    + "&transparent=true"
                    + "&format=png32"
                    + "&bbox=" + bboxValue
                    + "&bboxSR=102100"
                    + "&imageSR=102100"
                    + "&size=" + Integer.toString(AppConfig.IMAGE_SIZE) + "%2C" + Integer.toString(AppConfig.IMAGE_SIZE)
                    + "&layers=show%3A3"
                    + "&f=image"
                    + "&time=" + startTime + "%2C" + endTime;
                break;
            default:
                // dateFormat is set whenever a category other than UNITED_STATES is set.
                String time = dateFormat.format(new Date(startTime));

                // Colons in the time are percent-encoded, so startTime 0 becomes
                // 1970-01-01T00%3A00Z.
                url = "http://geo.weather.gc.ca/geomet/?"
                        + "service=WMS"
                        + "&LAYERS=GDPS.ETA_RT"
                        + "&FORMAT=image%2Fpng"
                        + "&SRS=EPSG%3A900913"
                        + "&TRANSPARENT=TRUE"
                        + "&SERVICE=WMS"
                        + "&VERSION=1.1.1"
                        + "&REQUEST=GetMap"
                        + "&STYLES="
                        + "&BBOX=" + bboxValue
                        + "&WIDTH=" + Integer.toString(AppConfig.IMAGE_SIZE)
                        + "&HEIGHT=" + Integer.toString(AppConfig.IMAGE_SIZE)
                        + "&TIME=" + time.replace(":", "%3A");


                break;
        }

        return url;
    }

    public static void setLocationCategory(LocationCategory locationCategory) {
        WeatherServiceUtils.locationCategory = locationCategory;

        // Switching back to UNITED_STATES keeps the old formatter; each non-US call replaces it
        // with a new UTC formatter whose literal Z marks the zone.
        if (locationCategory != LocationCategory.UNITED_STATES) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", new Locale("en"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
}
