/*
 * Builds and shows a dialog for a locked feature. The store button and the tappable image both
 * open the full version store page. A second section unlocks the feature through either a trial or
 * a rewarded video. Callers set the image source, and optionally the trial days, before calling
 * show. show inflates the layout, picks a localized image and wires the buttons. The onUnlock
 * callback is kept in a field so the video result, which arrives asynchronously, can run it later.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.util.ArrayUtil;

import yo.app.R;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
	private final Activity activity;
	private String title;
	private String summary;
	private Dialog dialog;
	private int trialDaysLeft;
	/**
	 * Comma-separated language codes. setImageSource must be called before show, because show
	 * splits this value without a null check.
	 */
	private String supportedLanguages;
	/**
	 * The image URL is built as imageBaseUrl + "/" + language + ".jpg".
	 */
	private String imageBaseUrl;
	private int placeholderRes;
	private Runnable onUnlock;
    private RewardedVideoWithFallbackController rewardedVideo;
    /**
     * When true, the reward button reads "Try" and runs onUnlock directly instead of playing a
     * video.
     */
    public boolean rewardUnlocked = false;

	public PaidFeatureDialog(Activity activity, String title, String summary) {
		this.activity = activity;
		this.title = title;
		this.summary = summary;
	}
	
	/**
	 * Each call builds a fresh view and dialog and replaces the stored dialog and onUnlock.
	 */
	public void show(final Runnable onUnlock) {
        this.onUnlock = onUnlock;

		LayoutInflater inflater = LayoutInflater.from(activity);
		
		View view = inflater.inflate(R.layout.paid_feature_dialog_layout, null);

		((TextView)view.findViewById(R.id.title)).setText(title);
		
		((TextView)view.findViewById(R.id.summary)).setText(summary);

        ((TextView)view.findViewById(R.id.full_version_notice)).setText(Strings.get("Available in Full Version"));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view)
				.setCancelable(true);
		final Dialog dialog = builder.create();
		this.dialog = dialog;

		Button getButton = (Button)view.findViewById(R.id.add_button);
		getButton.setText(Strings.get("Get Full Version"));
		
		getButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreLauncher.openFullVersionStore(activity);
				dialog.dismiss();
			}
		});

		ImageView imageView = (ImageView)view.findViewById(R.id.image);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreLauncher.openFullVersionStore(activity);
				dialog.dismiss();
			}
		});

		// Picks the image language: the locale's language if it is listed, otherwise "en" if
		// listed, otherwise no image is loaded. For example, with "en,ru,de" a Ukrainian locale
		// loads ru.jpg, while with "ru,de" a French locale loads nothing.
		String lang = Strings.getLanguage(Strings.getLocale());
        // Ukrainian uses the Russian images
        if ("uk".equals(lang)) lang = "ru";
		String[] la = supportedLanguages.split(",");

		String useLang = null;
		if (ArrayUtil.contains(la, lang)) {
			useLang = lang;
		}

		if (useLang == null && ArrayUtil.contains(la, "en")) {
			useLang = "en";
		}

		if (useLang != null) {
            String url = imageBaseUrl + "/" + useLang + ".jpg";
            ImageLoader.loadImage(activity, url, placeholderRes, imageView);
        }
        // Any nonzero trialDaysLeft, including a negative one, counts as trial mode. The trial box
        // and the reward box are shown as exclusive alternatives. For example, 3 shows "3 days
        // left" with a Try button.
        boolean trialMode = trialDaysLeft != 0;
        view.findViewById(R.id.trial_box).setVisibility(trialMode ? View.VISIBLE : View.GONE);
        if (trialMode) {
            TextView trialNoticeView = ((TextView)view.findViewById(R.id.trial_days_left_notice));
            trialNoticeView.setText(Strings.format("{0} days left", new String[]{"" + trialDaysLeft}));
            Button tryButton = (Button)view.findViewById(R.id.try_button);
            tryButton.setText(Strings.get("Try"));
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlocks first, then cancels the dialog, so the feature is enabled before the
                    // dialog goes away.
                    onUnlock.run();
                    dialog.cancel();
                }
            });
        }

        view.findViewById(R.id.reward_box).setVisibility(!trialMode ? View.VISIBLE : View.GONE);
        if (!trialMode) {
            TextView trialNoticeView = ((TextView)view.findViewById(R.id.watch_reward_text));
            trialNoticeView.setText(Strings.get("Watch a short video to unlock the feature"));
            trialNoticeView.setVisibility(rewardUnlocked ? View.GONE : View.VISIBLE);
            Button tryButton = (Button)view.findViewById(R.id.watch_reward_video);
            tryButton.setText(Strings.get(rewardUnlocked ? "Try" : "Watch now"));
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the reward the dialog stays open; onRewardFinished closes it once
                    // the video ends.
                    if (rewardUnlocked) {
                        PaidFeatureDialog.this.onUnlock.run();
                        dialog.cancel();
                    }
                    else {
                        showRewardVideo();
                    }
                }
            });
        }

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

    /**
     * Creates a new controller on each click and listens for its FinishEvent. The success flag is
     * forwarded to onRewardFinished.
     */
    private void showRewardVideo() {
        rewardedVideo = new RewardedVideoWithFallbackController(activity);
        rewardedVideo.onFinish.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                RewardedVideoWithFallbackController.FinishEvent e = (RewardedVideoWithFallbackController.FinishEvent) event;
                onRewardFinished(e.success);
            }
        });
        rewardedVideo.show();
    }

    /**
     * Runs onUnlock only on success. In either case it disposes the controller, clears the field
     * and cancels the dialog.
     */
    private void onRewardFinished(boolean success) {
        if (success) {
            this.onUnlock.run();
        }
        rewardedVideo.dispose();
        rewardedVideo = null;
        dialog.cancel();
    }

    public void setImageSource(String imageBaseUrl, int placeholderRes, String supportedLanguages) {
		this.imageBaseUrl = imageBaseUrl;
		this.placeholderRes = placeholderRes;
		this.supportedLanguages = supportedLanguages;
	}

	/**
	 * Zero keeps the dialog in reward mode.
	 */
	public void setTrialDays(int trialDays) {
		trialDaysLeft = trialDays;
	}

}
