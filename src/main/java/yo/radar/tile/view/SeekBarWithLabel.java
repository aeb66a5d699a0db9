/*
 * A vertical layout with a badge row over a platform SeekBar, where a text label above the thumb
 * shows either the text from setProgressLabels or the progress number. Each progress change
 * rebuilds that label in the badge row and centres it over the thumb, using an axis start and
 * width derived from the bar's padding and margins. Change and tracking events go on to one outer
 * listener, with the change callback posted to a later UI loop turn. During touch tracking the
 * label is built hidden, and stopping makes the latest one visible. adjustPaddings sets the
 * margins so labels at either end of the axis fit.
 */
package yo.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

/**
 * SeekBar with a progress label that moves along the axis with the thumb.
 * <p/>
 *
 * @see #setProgressLabels(List) - labels shown for the progress values.
 */
public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = AppConfig.LOG_PREFIX + "::" + SeekBarWithLabel.class.getSimpleName();

    /**
     * The single outer listener; when it is null, events stop here.
     */
    private SeekBar.OnSeekBarChangeListener progressListener;

    /**
     * Points at the latest label built by updateProgress and is null before the first one.
     */
    private TextView progressText;
    private SeekBar seekBar;
    private ViewGroup badgeSection;
    /**
     * Text for the next label build; onProgressChanged overwrites it from getLabel whenever the
     * bar has a width.
     */
    private String currentLabel;
    /**
     * False during touch tracking, so labels built then are hidden.
     */
    private boolean labelVisible = true;
    private List<String> progressLabels;

    public SeekBarWithLabel(Context context) {
        super(context);
        init(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);

        progressText = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.bar);
        seekBar.setOnSeekBarChangeListener(this);

        badgeSection = (ViewGroup) findViewById(R.id.badge_section);

        Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle));
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        seekBar.setThumb(wrapDrawable);
    }

    @Override
    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {

        Logger.verbose(TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);

        // Skips the label until the bar has been measured, since position math on a zero width
        // would place the label at the axis start. The new label measures itself, so a label not
        // laid out yet doesn't stop it, and the outer listener is told either way.
        if (seekBar.getWidth() != 0) {
            currentLabel = getLabel(progress);
            updateProgress(progress);
        }

        // Runs the outer callback on a later UI loop turn, outside the SeekBar's own change
        // callback.
        post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onProgressChanged(bar, progress, fromUser);
                }
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // Only the flag changes; the label already shown stays until the next progress change
        // rebuilds it hidden.
        labelVisible = false;

        if (progressListener != null) {
            progressListener.onStartTrackingTouch(bar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        labelVisible = true;
        if (progressText != null) {
            // Shows the last built label at once instead of waiting for the next change.
            progressText.setVisibility(labelVisible ? VISIBLE : INVISIBLE);
        }

        if (progressListener != null) {
            progressListener.onStopTrackingTouch(bar);
        }
    }

    /**
     * Track length inside the bar's padding; for example, width 300 with 16 px on each side gives
     * 268.
     */
    public int getAxisWidth() {
        return seekBar.getWidth() - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar));
    }

    /**
     * Start padding plus, when the layout params carry margins, the start margin; for example, 16
     * + 24 = 40.
     */
    public int getAxisStart() {
        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        int axisStart = ViewCompat.getPaddingStart(seekBar);
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            axisStart += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) layoutParams);
        }

        return axisStart;
    }

    /**
     * The same sum for the end side.
     */
    public int getAxisEnd() {
        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        int axisEnd = ViewCompat.getPaddingEnd(seekBar);
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            axisEnd += MarginLayoutParamsCompat.getMarginEnd((ViewGroup.MarginLayoutParams) layoutParams);
        }

        return axisEnd;
    }

    private void updateProgress(int prg) {
        Logger.verbose(TAG, "updateProgress: prg=%d, myIsLabelVisible=%b", prg, labelVisible);
        // Each call throws away the old label and builds a new one.
        badgeSection.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView labelView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        // Fraction of the axis the thumb has covered; for example, progress 4 of max 10 gives 0.4,
        // or 107 px along a 268 px axis.
        float position = (float) prg / seekBar.getMax();
        int axisStart = getAxisStart();
        int axisWidth = getAxisWidth();

        labelView.setText(currentLabel);
        // An unspecified measure gives the label's natural width before it is attached, which the
        // centring needs.
        labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int labelWidth = labelView.getMeasuredWidth();

        // The ends pass 0 and the full axis width directly, while middle steps pass the truncated
        // fraction. Minus half the label width moves the label's centre onto the point, so a 40 px
        // label gives -20. ViewUtils.offsetX combines these with the layout direction.
        ViewCompat.setTranslationX(labelView, prg == 0 ? ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, -labelWidth / 2) :
                prg == seekBar.getMax() ? ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, axisWidth, -labelWidth / 2) :
                        ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, (int) (axisWidth * position), -labelWidth / 2));
        labelView.setVisibility(labelVisible ? VISIBLE : INVISIBLE);

        badgeSection.addView(labelView);

        // Later tracking calls show or hide this new view.
        progressText = labelView;

        invalidate();
    }

    public void startTrackingTouch() {
        // Lets a caller that drives the bar by hand, as TimeLineSeekBar does, take the same path
        // as real touch tracking.
        onStartTrackingTouch(seekBar);
    }

    public void stopTrackingTouch() {
        onStopTrackingTouch(seekBar);
    }

    /**
     * The label is stored first; if the progress changes, the SeekBar's callback then runs, though
     * it recomputes the label from getLabel once the bar has a width.
     */
    protected void setProgressWithLabel(String label, int progress) {
        currentLabel = label;
        seekBar.setProgress(progress);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressListener = listener;
    }

    /**
     * Window X of a progress point: the bar's window X (its right edge in RTL) plus
     * ViewUtils.offsetX of the axis start and the rounded distance along the axis, for example 134
     * px for progress 5 of 10 on a 268 px axis.
     */
    public int getProgressX(int progress) {
        int[] xy = new int[2];
        seekBar.getLocationInWindow(xy);
        if (ViewUtils.isRtl(this)) {
            xy[0] += seekBar.getWidth();
        }

        float axisWidth = getAxisWidth();
        int axisStart = getAxisStart();
        float relativeLabelPosition = (float) progress / seekBar.getMax();

        int barProgressX = ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, Math.round(axisWidth * relativeLabelPosition));
        return xy[0] + barProgressX;
    }

    //TODO optimize me
    public int getProgressForX(float x) {
        // Scans steps 0 to max for the first whose absolute offset position reaches x, then picks
        // the nearer of it and the step before. For example, with steps at 70 and 120 and x at
        // 100, 120 - 100 = 20 is not more than 100 - 70 = 30, so the later step wins. An x at or
        // before step 0 gives 0, either end step is returned as found, and an x beyond every step
        // falls through to 0.
        int axisWidth = getAxisWidth();
        int axisStart = getAxisStart();
        float barProgressX = ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart);
        for (int progress = 0; progress <= seekBar.getMax(); progress++) {
            float position = (float) progress / seekBar.getMax();
            int nextX = ViewUtils.offsetX(ViewUtils.isRtl(this), axisStart, Math.round(axisWidth * position));
            if (Math.abs(nextX) >= x) {
                if (progress == seekBar.getMax() || progress == 0) {
                    return progress;
                } else {
                    return Math.abs(nextX) - x > Math.abs(x - Math.abs(barProgressX)) ? progress - 1 : progress;
                }
            } else {
                barProgressX = nextX;
            }
        }

        return 0;
    }

    public void setProgress(int prg) {
        Logger.verbose(TAG, "setProgress: progress=%d", prg);
        String label = getLabel(prg);
        int currentPrg = seekBar.getProgress();
        setProgressWithLabel(label, prg);

        // SeekBar does not call its listener when the value is unchanged, so the label is rebuilt
        // here directly, for example after new labels arrive for the same progress.
        if (currentPrg == prg) {
            updateProgress(prg);
        }
    }

    private String getLabel(int progress) {
        // Uses the label at that index when the list is long enough, otherwise the number as text;
        // with 3 labels, progress 5 shows "5".
        return progressLabels != null && progress < progressLabels.size() ? progressLabels.get(progress) : Integer.toString(progress);
    }

    public void setProgressLabels(List<String> labels) {
        // The list is only stored, so labels already shown keep their text until the next rebuild.
        progressLabels = labels;
        invalidate();
    }

    /**
     * Sets the bar's start and end margins so that padding plus margin on each side equals half
     * the widest label, which lets a label centred on either axis end fit. For example, a widest
     * label of 80 px gives 40; with 16 px padding the margin becomes 24, so getAxisStart returns
     * 40. A null or empty list, or layout params without margins, leaves the bar as it is.
     */
    public void adjustPaddings(List<String> labels) {
        Logger.verbose(TAG, "adjustedPaddings");

        if (labels == null || labels.isEmpty()) {
            return;
        }

        int maxLabelWidth = 0;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One label view is reused to measure every text.
        TextView labelView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        for (int position = 0; position < labels.size(); position++) {
            labelView.setText(labels.get(position));
            labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            maxLabelWidth = Math.max(maxLabelWidth, labelView.getMeasuredWidth());
        }

        int spaceWidth = maxLabelWidth / 2;

        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            int startPadding = ViewCompat.getPaddingStart(seekBar);
            int endPadding = ViewCompat.getPaddingEnd(seekBar);

            MarginLayoutParamsCompat.setMarginStart(params, spaceWidth - startPadding);
            MarginLayoutParamsCompat.setMarginEnd(params, spaceWidth - endPadding);

            seekBar.setLayoutParams(params);
        }

        postInvalidate();
    }
}
