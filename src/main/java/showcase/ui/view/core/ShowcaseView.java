/*
 * Only Builder creates the view, and it writes straight into the view's private fields. show adds
 * the view full-size to the activity's decor view and then tells the listener. hide removes the
 * view and tells the listener. A second hide finds no parent and does nothing, so the listener
 * hears of the dismissal once. Each draw and each touch first recomputes the target rectangle in
 * this view's own coordinates, so the hole follows the target when it moves.
 */
package showcase.ui.view.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A mask over the whole window with a hole at the target view. A touch on the target goes through
 * to it when the target is touchable; another touch dismisses the mask when dismissOnTouch is set.
 */
public class ShowcaseView extends View {
    /**
     * Must be set before the view draws or takes a touch, since updateTargetRect reads its
     * position and size.
     */
    private View target;
    private boolean dismissOnTouch;
    private boolean targetTouchable;
    private ShowcaseListener listener;
    private final Paint maskPaint = new Paint();
    private final Rect targetRect = new Rect();

    /**
     * Private, so a ShowcaseView can only come from Builder.
     */
    private ShowcaseView(Context context) {
        super(context);
    }

    public void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        // Not attached, or already hidden: return without telling the listener again.
        if (parent == null) return;
        parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    /**
     * Subtracts this view's window position from the target's. E.g. this view at (0,50), and the
     * target at (100,300) with size 200x80, gives the rect (100,250)-(300,330).
     */
    private void updateTargetRect() {
        int[] targetPos = new int[2];
        int[] ownPos = new int[2];
        target.getLocationInWindow(targetPos);
        getLocationInWindow(ownPos);
        int left = targetPos[0] - ownPos[0];
        int top = targetPos[1] - ownPos[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateTargetRect();
        int w = getWidth();
        int h = getHeight();
        // Four bands cover everything but the hole: full-width bands above and below the target,
        // then the left and right pieces between them. The target's area stays unpainted.
        canvas.drawRect(0, 0, w, targetRect.top, maskPaint);
        canvas.drawRect(0, targetRect.bottom, w, h, maskPaint);
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, maskPaint);
        canvas.drawRect(targetRect.right, targetRect.top, w, targetRect.bottom, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updateTargetRect();
        // Event coordinates are relative to this view, as targetRect is. Returning false leaves
        // the touch to the views below, so the target gets it.
        if (targetTouchable && targetRect.contains((int) event.getX(), (int) event.getY())) return false;
        // Dismisses only on ACTION_UP. Returning true for every other touch, ACTION_DOWN included,
        // makes this view receive the rest of the gesture and keeps it from the views below.
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    /**
     * Setters change the one view made in the constructor, and build returns that same instance,
     * so a setter called after build still changes the built view.
     */
    public static class Builder {
        private final ShowcaseView view;

        public Builder(Activity activity) {
            view = new ShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setMaskColor(int color) {
            view.maskPaint.setColor(color);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setTargetTouchable(boolean targetTouchable) {
            view.targetTouchable = targetTouchable;
            return this;
        }

        public Builder setListener(ShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public ShowcaseView build() {
            return view;
        }
    }
}
