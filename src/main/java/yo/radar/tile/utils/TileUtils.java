/*
 * Converts between Web Mercator tile indices and latitude and longitude in degrees, with 2^zoom
 * tiles per side. X grows east from -180 and Y grows south from the north edge. getTileBounds maps
 * the visible region's two corners to tiles through latLngToTile. findTileAt walks that tile range
 * and asks getTileIfContains, which builds each tile's box with tileToGeoBounds, whether the tile
 * holds the point.
 */
package yo.radar.tile.utils;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class TileUtils {

    /**
     * Northeast maps to max X and min Y, southwest to min X and max Y. Callers must read X and Y
     * from opposite corners. Across the antimeridian the northeast X is counted on past the last
     * column, so callers take X modulo the column count.
     */
    public static TileBounds getTileBounds(VisibleRegion mapVisibleRegion, int tileZoom) {
        LatLngBounds bounds = mapVisibleRegion.latLngBounds;
        LatLng max = bounds.northeast;
        LatLng min = bounds.southwest;

        TileCoordinate northEastTile = latLngToTile(max.latitude, max.longitude, tileZoom);
        TileCoordinate southWestTile = latLngToTile(min.latitude, min.longitude, tileZoom);
        // The west longitude exceeds the east one only when the region crosses the antimeridian.
        // At zoom 2, a southwest longitude of 170 gives column 3 and a northeast longitude of -170
        // gives column 0, which becomes 4, so the range 3..4 stays ascending.
        if (min.longitude > max.longitude) {
            northEastTile.tileX += 1 << tileZoom;
        }

        return new TileBounds(northEastTile, southWestTile);
    }

    public static GeoBounds tileToGeoBounds(int tileX, int tileY, int tileZoom) {
        GeoBounds bbox = new GeoBounds();
        bbox.north = tileToLatitude(tileY, tileZoom);
        // Tile Y grows southward, so the next row's top edge is this tile's south edge.
        bbox.south = tileToLatitude(tileY + 1, tileZoom);
        bbox.west = tileToLongitude(tileX, tileZoom);
        bbox.east = tileToLongitude(tileX + 1, tileZoom);
        return bbox;
    }

    static double tileToLongitude(int x, int z) {
        return (x / Math.pow(2.0, z) * 360.0 - 180.0);
    }

    static double tileToLatitude(int y, int z) {
        // Row 0 gives n = pi, about 85.05 degrees north, which is the Mercator limit; row 2^(z-1)
        // gives n = 0, which is the equator.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static TileCoordinate latLngToTile(double latitude, double longitude, int tileZoom) {
        int tilesPerEdge = 1 << tileZoom;
        int tileX = (int) Math.floor( (longitude + 180) / 360 * tilesPerEdge );
        int tileY = (int) Math.floor( (1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * tilesPerEdge );

        // Longitude 180 lands one column past the last, and latitudes beyond the Mercator limit
        // fall outside the rows, so both are clamped to the edge tiles. At zoom 1, latitude 0 and
        // longitude 0 give column 1, row 1.
        if (tileX < 0)
            tileX = 0;
        if (tileX >= tilesPerEdge)
            tileX = tilesPerEdge - 1;
        if (tileY < 0)
            tileY = 0;
        if (tileY >= tilesPerEdge)
            tileY = tilesPerEdge - 1;

        return new TileCoordinate(tileX, tileY, tileZoom);
    }

    public static class GeoBounds {
        public double north, south, east, west;
    }

    @Nullable
    public static TileCoordinate getTileIfContains(LatLng point, int tileCoordX, int tileCoordY, int zoom) {
        // calculate geo bounds of the tile
        GeoBounds geoBounds = tileToGeoBounds(tileCoordX, tileCoordY, zoom);

        LatLngBounds geoRegion = new LatLngBounds(
                new LatLng(geoBounds.south, geoBounds.west),
                new LatLng(geoBounds.north, geoBounds.east));

        if (geoRegion.contains(point)) {
            return new TileCoordinate(tileCoordX, tileCoordY, zoom);
        } else {
            return null;
        }
    }

    @Nullable
    public static TileCoordinate findTileAt(LatLng latLng, VisibleRegion visibleRegion, int zoom) {
        TileBounds tileBounds = getTileBounds(visibleRegion, zoom);
        TileCoordinate northEast = tileBounds.getNorthEast();
        TileCoordinate southWest = tileBounds.getSouthWest();

        // iterate over all tiles in the region
        TileCoordinate result = null;
        // X runs up to the northeast tile, while Y runs from its smaller, northern value.
        for (int x = southWest.tileX; x <= northEast.tileX; x++) {
            for (int y = northEast.tileY; y <= southWest.tileY; y++) {
                // The modulo maps columns that getTileBounds pushed past the last one back onto
                // real columns.
                result = getTileIfContains(latLng, x % (1 << zoom), y, zoom);
               if (result != null) {
                   return result;
               }
            }
        }

        // Reached only when no tile in the range held the point, so this returns null.
        return result;
    }

    public static int truncate(float x) {
        // The cast drops the fraction toward zero, so 2.9 gives 2 and -1.7 gives -1.
        return (int)x;
    }
}
