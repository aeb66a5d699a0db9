/*
 * Derives the thumbnail edge in pixels from the screen size, the content margin and a minimum
 * dimension. The size is then adjusted so a row of thumbnails does not end near a whole column.
 */
package yo.host.ui.landscape.thumb;

import android.content.Context;
import android.content.res.Configuration;

import rs.lib.Platform;
import rs.lib.util.DisplayUtil;

import yo.app.R;

public class ThumbnailSizer {

  public static int computeThumbSize(Context context) {
    int minThumbSize = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
    int[] size = DisplayUtil.getScreenSize(context);
    int width = size[0];
    int height = size[1];
    int deviceWidth = Math.min(width, height);
    int margin = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
    int available = deviceWidth - margin;
    // Fits about 3.25 thumbnails across the shorter screen side minus both margins. For example,
    // 1080 with 64 px of margins gives 1016 / 3.25 = 312.6, rounded to 313.
    int thumbSize = Math.round(available / 3.25f);
    boolean isTabletLandscapeMode = Platform.isTablet && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    // On a tablet in landscape, the size is fitted against the first screen dimension rather than
    // the shorter side, and the minimum size is not applied.
    if (isTabletLandscapeMode) {
      thumbSize = fitToColumns(width - margin, thumbSize);
    }
    else if (thumbSize < minThumbSize) {
      thumbSize = fitToColumns(available, minThumbSize);
    }
    return thumbSize;
  }

  // Adjusts the size so that the visible columns do not end close to a whole number
  private static int fitToColumns(int available, int minThumbSize) {
    float result = (float) available / minThumbSize;
    float intNumColumns = (float) Math.floor(result);
    // Worked example: 1000 px at size 320 gives 3.125 columns; the fraction .125 is under .25, so
    // the size becomes 1000 / 2.875 = 348. At size 260 the ratio is 3.846, whose fraction is over
    // .75, giving 1000 / 3.25 = 308. Fractions from .25 to .75 keep the size unchanged.
    float fraction = result % 1;


    if (fraction < 0.25f) {
      minThumbSize = Math.round(available / (intNumColumns - 0.25f));
    }
    else if (fraction > 0.75) {
      minThumbSize = Math.round(available / (intNumColumns + 0.25f));
    }
    return minThumbSize;
  }

}
