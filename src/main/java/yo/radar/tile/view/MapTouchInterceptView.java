/*
 * A frame layout that lets a pluggable TouchInterceptor claim whole gestures from its children.
 * Each intercept check first clears the state, then on a finger-down asks the interceptor whether
 * to take the gesture. Once it is taken, the events reach this view's own touch listener, which
 * consumes the down and the moves and hands only the lift to the interceptor. The intercepting
 * flag links the two paths, and without an interceptor nothing is ever claimed.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import rs.lib.geom.Point;

import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class MapTouchInterceptView extends FrameLayout implements View.OnTouchListener {

    public static final String TAG = AppConfig.LOG_PREFIX + "::" + MapTouchInterceptView.class.getSimpleName();

    /**
     * Null means no gesture is claimed; both touch paths check it.
     */
    private TouchInterceptor touchInterceptor;

    private boolean intercepting;

    private int touchSlop;
    private Point downPoint;


    public MapTouchInterceptView(Context context) {
        super(context);
        init();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnTouchListener(this);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs on every intercept check, so a flag left from a finished gesture is cleared before
        // the next one begins.
        resetInterception();
        if (touchInterceptor == null) {
            return false;
        }

        // Only the down decides, so a gesture a child already owns is never taken over midway.
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        intercepting = touchInterceptor.onIntercept(ev);

        if (intercepting) {
            Logger.verbose(TAG, "onInterceptTouchEvent: myIsIntercepting=%b", intercepting);
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false for any gesture that was not claimed on its down.
        if (!intercepting || touchInterceptor == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            downPoint = new Point(event.getX(), event.getY());
                // Consuming the down keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                Logger.verbose(TAG, "onTouch: tile click performed");
                return touchInterceptor.onTouch(event);
        }

        // Cancel and any other action end the claim.
        resetInterception();
        return false;
    }

    private void resetInterception() {
        Logger.verbose(TAG, "resetInterceptionStatus");
        intercepting = false;
        downPoint = null;
    }

    public TouchInterceptor getTouchInterceptor() {
        return touchInterceptor;
    }

    public void setMapTouchInterceptionListener(TouchInterceptor interceptor) {
        this.touchInterceptor = interceptor;
    }
}
