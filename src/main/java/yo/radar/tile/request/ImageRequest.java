/*
 * Tile request whose result is the raw image bytes for one RadarTile; toString prints the tile and
 * the success flag, which is what RequestManager logs.
 */
package yo.radar.tile.request;

import java.util.Locale;

import yo.radar.tile.RadarTile;

public abstract class ImageRequest extends TileRequest<byte[]> {

    protected final RadarTile tile;

    public ImageRequest(RadarTile tile) {
        this.tile = tile;
    }

    public RadarTile getTile() {
        return tile;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, success=%b", tile, isSuccess());
    }

}
