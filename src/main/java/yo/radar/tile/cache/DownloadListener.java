/*
 * Callback used by a downloader to hand back each finished image request, whether or not it
 * succeeded.
 */
package yo.radar.tile.cache;

import yo.radar.tile.request.ImageRequest;

public interface DownloadListener {
    void onDownloadFinished(ImageRequest request);
}
