/*
 * A vertical layout holding a SeekBarWithLabel and a timeline row of tappable labels spread evenly
 * along its axis. It listens to the inner bar and relays changes and tracking to one
 * ProgressChangeListener. setLabels sizes the bar's margins from both label sets, and the timeline
 * is then built one UI loop turn later from the axis values at that time. Taps on timeline labels
 * and raw touches fed in through changeProgress are both turned into an X, snapped to a progress
 * step by getProgressForX, set on the inner bar and reported as user changes.
 */
package yo.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

/**
 * SeekBarWithLabel with time line labels placed along its axis.
 */
public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = AppConfig.LOG_PREFIX + "::" + TimeLineSeekBar.class.getSimpleName();

    private SeekBarWithLabel seekBar;
    private ViewGroup timeLineSection;
    /**
     * When it is null, all events are dropped.
     */
    private ProgressChangeListener progressChangeListener;
    private List<String> timeLineLabels;

    public TimeLineSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBarWithLabel getSeekBar() {
        return seekBar;
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_time_line_seekbar, this, true);

        seekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        timeLineSection = (ViewGroup) findViewById(R.id.time_line);
    }

    /**
     * Changes set in code arrive here with fromUser false, after the inner bar's posted delay.
     */
    @Override
    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
        Logger.verbose(TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);

        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(bar, progress, fromUser);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        Logger.verbose(TAG, "onStartTrackingTouch: progress=%d", bar.getProgress());

        if (progressChangeListener != null) {
            progressChangeListener.onStartTracking(bar);
        }
    }

    @Override
    public void onStopTrackingTouch(final SeekBar bar) {
        Logger.verbose(TAG, "onStopTrackingTouch: progress=%d", bar.getProgress());

        if (progressChangeListener != null) {
            progressChangeListener.onStopTracking(bar);
        }
    }

    public void startTrackingTouch() {
        seekBar.startTrackingTouch();
    }

    public void stopTrackingTouch() {
        seekBar.stopTrackingTouch();
    }

    private void setTimeLine(List<String> labels) {
        timeLineLabels = labels;

        // Deferred to a later UI loop turn, so the axis start and width are read when it runs, not
        // now.
        post(new Runnable() {
            @Override
            public void run() {
                populateTimeLine();
            }
        });
    }

    private void populateTimeLine() {
        // Cleared first so a rebuild never stacks labels; a null or empty list leaves the row
        // empty.
        timeLineSection.removeAllViews();

        if (timeLineLabels == null || timeLineLabels.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int axisStart = seekBar.getAxisStart();

        int axisWidth = seekBar.getAxisWidth();
        // Integer gap between labels; a 269 px axis with 4 labels gives 89, so the last label is
        // placed at the full width instead of 3 × 89 = 267. A single label gets 0 and sits at the
        // start.
        int labelSpacing = timeLineLabels.size() > 1 ? axisWidth / (timeLineLabels.size() - 1) : 0;
        for (int position = 0; position < timeLineLabels.size(); position++) {
            String label = timeLineLabels.get(position);
            TextView labelView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            labelView.setText(label);
            labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int labelWidth = labelView.getMeasuredWidth();

            // The tag records the index; onClick only logs it and works from the label's position.
            labelView.setTag(position);
            labelView.setOnClickListener(this);

            // The same centring as the floating label: minus half the label width moves its centre
            // onto the point.
            ViewCompat.setTranslationX(labelView, position == 0 ? ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, -labelWidth / 2) :
                    position == timeLineLabels.size() - 1 ? ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, axisWidth, -labelWidth / 2) :
                            ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, position * labelSpacing, -labelWidth / 2));
            timeLineSection.addView(labelView);
        }
    }

    public void setProgress(final int prg) {
        // A negative value throws at once, before the post; values above max are clamped by the
        // SeekBar.
        if (prg < 0) {
            throw new RuntimeException("Invalid progress value " + prg);
        }

        // Posted on the inner bar, so the change happens on a later UI loop turn.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(prg);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (!(v instanceof TextView)) {
            return;
        }

        Integer position = (Integer) v.getTag();
        // Centre of the tapped label in the row's coordinates, translation included, which
        // getProgressForX reads as a position on the bar.
        int x = (int) ViewCompat.getX(v) + v.getWidth() / 2;
        int progress = seekBar.getProgressForX(x);
        Logger.verbose(TAG, "onClick: picked progress %d for timeline position %d", progress, position.intValue());

        // The listener hears a user change and then a stop, as after a full drag; if the value
        // changed, the inner bar's own callback also reaches it later with fromUser false.
        seekBar.setProgress(progress);
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
            progressChangeListener.onStopTracking(seekBar.getSeekBar());
        }
    }

    /**
     * Turns a raw touch X into an X on the labelled bar, as getProgressForX reads it, clamped to
     * the axis ends (the axis insets are alike on both sides), with the ends swapped for RTL. The X
     * is then snapped to a progress step and reported as a user change.
     */
    public void changeProgress(MotionEvent event) {
        int barX;

        final int[] location = new int[2];
        seekBar.getLocationOnScreen(location);

        int axisStart = seekBar.getAxisStart();
        if (event.getRawX() <= location[0] + axisStart) {
            barX = ViewUtils.isRtl(this) ? axisStart + seekBar.getAxisWidth() : axisStart;
        } else if (event.getRawX() >= location[0] + axisStart + seekBar.getAxisWidth()) {
            barX = ViewUtils.isRtl(this) ? axisStart : axisStart + seekBar.getAxisWidth();
        } else {
            // In RTL the origin moves to the bar's right edge, so barX comes out negative and
            // Math.abs below turns it into a distance from that edge; a bar at 100 with width 280
            // and a touch at 300 gives 300 - 380 = -80, read as 80.
            if (ViewUtils.isRtl(this)) {
                location[0] += seekBar.getWidth();
            }

            // In LTR, a bar at screen X 100 and a touch at 150 give 50.
            barX = Math.round(event.getRawX()) - location[0];
        }

        int progress = seekBar.getProgressForX(Math.abs(barX));
        Logger.verbose(TAG, "changeProgress: picked progress %d for relativeX %d", progress, barX);
        // Unlike onClick, no stop is sent here; the caller ends tracking separately.
        seekBar.setProgress(progress);
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
        }

    }

    public void setMax(final int max) {
        seekBar.setMax(max);
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListener = listener;
    }

    /**
     * Both lists have their sizes read at once, so neither may be null. Margins are sized from all
     * labels together, so the widest of either set fits at the axis ends.
     */
    public void setLabels(List<String> timeLineLabels, List<String> progressLabels) {
        ArrayList<String> allTimeLabels = new ArrayList<>(timeLineLabels.size() + progressLabels.size());
        allTimeLabels.addAll(timeLineLabels);
        allTimeLabels.addAll(progressLabels);
        seekBar.adjustPaddings(allTimeLabels);

        setTimeLine(timeLineLabels);
        seekBar.setProgressLabels(progressLabels);
    }

    /**
     * onStopTracking also comes from timeline taps, not only from touch tracking.
     */
    public interface ProgressChangeListener {

        void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser);

        void onStartTracking(SeekBar bar);

        void onStopTracking(SeekBar bar);
    }
}
