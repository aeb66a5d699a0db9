package yo.radar.tile.view;

import android.view.MotionEvent;

/**
 * Decides which map touches MapTouchInterceptView takes from the map, and receives them.
 */
public interface TouchInterceptor {
    /**
     * Asked for each event; decides whether that touch is taken from the map.
     */
    boolean onIntercept(MotionEvent event);

    boolean onTouch(MotionEvent event);
}
