/*
 * A horizontal bar with a play/pause button and a timeline seek bar. The button's Integer tag
 * holds its state: a click reports that tag to the ControlActionListener and then swaps both the
 * tag and the icon. Touches that land near the seek bar, but not on the inner SeekBar's own strip,
 * are claimed on their down by onInterceptTouchEvent, which sets the intercepting flag. onTouch
 * then drives the seek bar through start tracking, progress changes and stop tracking until the
 * finger lifts.
 */
package yo.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import yo.app.R;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

/**
 * Radar timeControl bar.
 */
public class RadarTimeControlBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = AppConfig.LOG_PREFIX + "::" + RadarTimeControlBar.class.getSimpleName();
    /**
     * Its tag is only ever the Integer 0 or 1, set in init and setActionState, paired with the
     * play or pause icon.
     */
    private AppCompatImageButton actionButton;
    private TimeLineSeekBar seekBar;

    private ControlActionListener controlActionListener;


    /**
     * True from a claimed down until the lift; onTouch ignores events while it is false.
     */
    private boolean intercepting = false;
    private ViewGroup seekBarSection;

    public RadarTimeControlBar(Context context) {
        super(context);
        init();
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeLineSeekBar getSeekBar() {
        return seekBar;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);

        actionButton = (AppCompatImageButton) findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
        // Starts in state 0, which matches the play icon set next.
        actionButton.setTag(0);

        setActionIcon(R.drawable.ic_play_circle_outline_white_v);

        seekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
        seekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);

        // Registers the bar as its own touch listener, so claimed events reach onTouch.
        setOnTouchListener(this);
    }

    private void setActionIcon(@DrawableRes int drawableResId) {
        actionButton.setImageResource(drawableResId);
    }

    public void setControlActionListener(ControlActionListener listener) {
        controlActionListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                performAction(getActionTag(v));
                break;
            default:
                break;
        }
    }

    /**
     * The listener hears the state the button was in before the click; the icon then switches, 0
     * to 1 (pause icon) and 1 to 0 (play icon), while other values change nothing.
     */
    private void performAction(int action) {
        if (controlActionListener != null) {
            controlActionListener.onAction(action);
        }

        // update UI depending on movie play/stop state
        switch (action) {
            case 0:
                setActionState(1);
                break;
            case 1:
                setActionState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Tests, in raw screen coordinates, whether a touch hits the zones around the axis: above or
     * below it within the axis' X range, or to its left or right anywhere in the section's height.
     * A touch inside the inner SeekBar's own strip over the axis fails every test, so that SeekBar
     * handles it itself.
     */
    private boolean isTouchOnSeekBar(MotionEvent event) {
        // Reaches through TimeLineSeekBar and SeekBarWithLabel to the platform SeekBar.
        SeekBar innerSeekBar = seekBar.getSeekBar().getSeekBar();
        int[] barLocation = new int[2];
        getLocationOnScreen(barLocation);

        final int[] location = new int[2];
        innerSeekBar.getLocationOnScreen(location);

        // Axis start in screen pixels; for example, a bar at screen X 120 with 16 px left padding
        // gives 136.
        float startX = location[0] + innerSeekBar.getPaddingLeft();
        float startY = location[1] + innerSeekBar.getPaddingTop();

        // The band between the top of this bar and the top of the inner SeekBar's content.
        boolean above = event.getRawY() < startY && event.getRawY() > barLocation[1];
        // Compares raw screen X with screen-based startX.
        boolean withinAxisX = event.getRawX() > startX && event.getRawX() < startX + seekBar.getSeekBar().getAxisWidth();
        // From the bottom of the inner bar down to one bar height below the content top.
        boolean under = event.getRawY() > startY + innerSeekBar.getHeight() && event.getRawY() < startY + this.getHeight();

        int[] sectionCoords = new int[2];
        seekBarSection.getLocationOnScreen(sectionCoords);

        boolean leftSectionX = event.getRawX() <= startX && event.getRawX() >= sectionCoords[0];
        boolean rightSectionX = event.getRawX() >= startX + seekBar.getSeekBar().getAxisWidth() && event.getRawX() <= sectionCoords[0] + seekBarSection.getWidth();

        boolean sectionY = event.getRawY() >= sectionCoords[1] && event.getRawY() <= sectionCoords[1] + seekBarSection.getHeight();

        // && binds tighter than ||, so this is four X-and-Y pairs, any of which is enough.
        return above && withinAxisX || under && withinAxisX || leftSectionX && sectionY || rightSectionX && sectionY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once this returns true on a down, the framework sends the rest of the gesture to this
        // view and stops asking, so the flag set here lasts until onTouch clears it on the lift.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchOnSeekBar(event)) {
                    Logger.verbose(TAG, "onInterceptTouchEvent: intercepting action=%d", event.getAction());
                    intercepting = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                intercepting = false;
                return false;
            default:break;

        }

        // A down outside the zones, and every other action that reaches here, clears the flag.
        intercepting = false;
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!intercepting) {
            return false;
        }

        // Each event is tested again, so a finger dragged off the zones stops moving the progress.
        if (isTouchOnSeekBar(event)) {

            Logger.verbose(TAG, "onTouch: action=%d", event.getAction());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starting hides the floating label until tracking stops, and the down itself
                    // already moves the thumb to the touch.
                    seekBar.startTrackingTouch();
                    seekBar.changeProgress(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    intercepting = false;
                    seekBar.stopTrackingTouch();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    seekBar.changeProgress(event);
                    return true;
            }
        }

        // A lift outside the zones still ends tracking, so the label shows again.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            intercepting = false;
            seekBar.stopTrackingTouch();
        }

        return false;
    }

    private int getActionTag(View v) {
        // Unboxes the Integer tag, which works because the button's tag is only set to 0 or 1.
        return (int) v.getTag();
    }

    /**
     * Only 0 and 1 are known; any other state returns early and leaves the tag and icon as they
     * were.
     */
    public void setActionState(int state) {
        int tag;
        int resId;

        switch (state) {
            case 0:
                tag = 0;
                resId = R.drawable.ic_play_circle_outline_white_v;
                break;
            case 1:
                tag = 1;
                resId = R.drawable.ic_pause_circle_outline_white_v;
                break;
            default:
                return;
        }

        actionButton.setTag(tag);
        setActionIcon(resId);
    }

    public void setPlayVisible(boolean visible) {
        // GONE removes the button from layout as well, not just from view.
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

}
