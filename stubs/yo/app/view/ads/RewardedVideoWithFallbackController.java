// Stand-in for the ad service's rewarded video (with its fallback ad). No ad is available here:
// show() finishes with success false, unless a test's own call has set nextSuccess.
package yo.app.view.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

public class RewardedVideoWithFallbackController {
    public static boolean nextSuccess = false;

    public EventDispatcher onFinish = new EventDispatcher();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private boolean myIsDisposed = false;

    public RewardedVideoWithFallbackController(Activity activity) {
    }

    /**
     * The video finishes later on the main thread, as an ad does when it closes.
     */
    public void show() {
        final boolean success = nextSuccess;
        nextSuccess = false;
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!myIsDisposed) onFinish.dispatch(new FinishEvent(success));
            }
        });
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void dispose() {
        myIsDisposed = true;
    }

    public static class FinishEvent extends Event {
        public boolean success;

        public FinishEvent(boolean success) {
            super("finish");
            this.success = success;
        }
    }
}
