/*
 * Checks the paid feature dialog and its helpers against a local MockWebServer. Each test gets a
 * fresh server that answers /img/en.jpg and /img/ru.jpg with the placeholder PNG bytes and 404 for
 * anything else, plus a fresh AppCompatActivity to host dialogs. show() builds a PaidFeatureDialog
 * with a trial length, image base and language list, shows it and returns the latest dialog.
 * waitFor and loaded poll until an image view holds a drawable not made from the placeholder
 * resource. The other tests call StoreLauncher and ImageLoader directly and read the started
 * intents from the activity's shadow.
 */
package yo.host.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.app.view.ads.RewardedVideoWithFallbackController;

@RunWith(RobolectricTestRunner.class)
public class PaidFeatureTest {
    /**
     * The store page that the full version buttons and the URL fallback open; compared with the
     * data of the started intents.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=yo.app";
    private final MockWebServer server = new MockWebServer();
    private AppCompatActivity activity;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The path is relative, so the test must run with the module folder as working directory;
        // these bytes are served as image/png although the paths end in .jpg.
        final byte[] png = Files.readAllBytes(new File("src/main/res/drawable/paid_feature_placeholder.png").toPath());
        // Serves <base>/<lang>.jpg for the languages it has images of
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Any other language, such as /img/de.jpg, gets a 404, and every request is still
                // recorded so a test can see which image was asked for.
                if (!path.matches("/img/(en|ru)\\.jpg")) return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
            }
        });
        // Port 0 takes a free port, and base can only be built after start because getPort is
        // known only then.
        server.start(0);
        base = "http://127.0.0.1:" + server.getPort() + "/img";
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls at most 200 times, each advancing the main looper 50 ms of clock time and sleeping 20
     * ms of real time for background loads, so about 4 s in all; the final assert fails the test
     * if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean loaded(ImageView view) {
        // A drawable created from the placeholder resource means the download has not replaced it
        // yet; any other drawable counts as the loaded image.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.paid_feature_placeholder;
    }

    /**
     * Idles the main looper so the dialog is really shown before getLatestDialog reads it; the
     * caller gets the Android dialog, not the PaidFeatureDialog wrapper.
     */
    private Dialog show(int trialDays, String languages, Runnable onUnlock) {
        PaidFeatureDialog d = new PaidFeatureDialog(activity, "Radar", "Rain on the map");
        d.setImageSource(base, R.drawable.paid_feature_placeholder, languages);
        d.setTrialDays(trialDays);
        d.show(onUnlock);
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void trialDialogShowsImageAndTryUnlocks() throws Exception {
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final.
        final boolean[] unlocked = {false};
        Dialog d = show(3, "en,ru", () -> unlocked[0] = true);
        assertTrue(d.isShowing());
        assertEquals("Radar", text(d, R.id.title));
        assertEquals("Rain on the map", text(d, R.id.summary));
        assertEquals("Available in Full Version", text(d, R.id.full_version_notice));
        assertEquals("Get Full Version", text(d, R.id.add_button));
        // A trial length of 3 shows the trial box with its countdown and the Try button, and hides
        // the reward box.
        assertEquals("3 days left", text(d, R.id.trial_days_left_notice));
        assertEquals("Try", text(d, R.id.try_button));
        assertEquals(View.GONE, d.findViewById(R.id.reward_box).getVisibility());
        final ImageView image = (ImageView) d.findViewById(R.id.image);
        waitFor(() -> loaded(image));
        // The request is taken only after the image loaded, so it is already recorded; from
        // 'en,ru' this locale asked for en.
        assertEquals("/img/en.jpg", server.takeRequest(1, TimeUnit.SECONDS).getPath());

        d.findViewById(R.id.try_button).performClick();
        assertTrue(unlocked[0]);
        assertFalse(d.isShowing());
    }

    @Test
    public void rewardVideoFailsAndStoreButtonsOpenStore() throws Exception {
        final int[] unlocks = {0};
        // Zero trial days hides the trial box and leaves the reward video as the free way in.
        Dialog d = show(0, "en", () -> unlocks[0]++);
        assertEquals(View.GONE, d.findViewById(R.id.trial_box).getVisibility());
        assertEquals("Watch now", text(d, R.id.watch_reward_video));
        // With the success switch unset the video fails: the dialog closes and onUnlock is not
        // called.
        d.findViewById(R.id.watch_reward_video).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals(0, unlocks[0]);

        // a video that succeeds (a test's own switch) unlocks
        d = show(0, "en", () -> unlocks[0]++);
        // A static switch that the controller reads on the next watch; it is set just before the
        // click so that this watch succeeds.
        RewardedVideoWithFallbackController.nextSuccess = true;
        d.findViewById(R.id.watch_reward_video).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals(1, unlocks[0]);

        // Both the full version button and the image open the store page and close the dialog
        // without unlocking, so the count stays at 1 from the video.
        for (int id : new int[]{R.id.add_button, R.id.image}) {
            d = show(0, "en", () -> unlocks[0]++);
            d.findViewById(id).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(STORE, intent.getDataString());
            assertFalse(d.isShowing());
        }
        assertEquals(1, unlocks[0]);
    }

    @Test
    public void imageLanguageFollowsUiLanguage() throws Exception {
        // A Ukrainian locale gets the ru image from 'en,ru' and German falls back to en; with only
        // ru offered and a German locale, no request is made and the image stays empty.
        Locale.setDefault(new Locale("uk"));
        show(1, "en,ru", () -> {});
        assertEquals("/img/ru.jpg", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        Locale.setDefault(Locale.GERMAN);
        show(1, "en,ru", () -> {});
        assertEquals("/img/en.jpg", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        Dialog d = show(1, "ru", () -> {});
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits 300 ms of real time for a request that must not come; the null drawable shows that
        // not even the placeholder was set.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertNull(((ImageView) d.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void storeLauncherOpensUrlsAndFallsBackToStore() {
        // An activity with a VIEW, DEFAULT, https filter gives https URLs a handler; with
        // checkActivities on, starting an intent that nothing resolves throws instead of being
        // recorded.
        ComponentName store = new ComponentName("store.app", "store.app.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        StoreLauncher.openFullVersionStore(activity);
        StoreLauncher.openHostStorePage(activity);
        StoreLauncher.openUrl(activity, "https://example.org/page");
        StoreLauncher.openUrl(activity, "nohandler://page");
        // most recent first; "nohandler:" fell back to the store page
        String[] expected = {STORE, "https://example.org/page", STORE, STORE};
        // getNextStartedActivity pops the newest first, so the order is the reverse of the calls:
        // fallback, example page, host page, full version page; both store openers give the same
        // URL, and each intent carries FLAG_ACTIVITY_NEW_TASK.
        for (String url : expected) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Exactly four intents were recorded; the nohandler attempt that threw left none of its
        // own.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uninstallFreeDialogOnlyWhenFreeInstalled() {
        // With no package named yo.app.free installed, no dialog appears at all.
        StoreLauncher.showUninstallFreeDialog(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PackageInfo free = new PackageInfo();
        free.packageName = "yo.app.free";
        shadowOf(activity.getPackageManager()).installPackage(free);
        StoreLauncher.showUninstallFreeDialog(activity);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Not cancelable, so only its button leaves it; the positive button starts ACTION_DELETE
        // for the free package and finishes the host activity.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:yo.app.free", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageLoaderLoadsImageAndKeepsPlaceholderOnError() throws Exception {
        // Both views are attached to the activity through one parent; the en URL is served and xx
        // gets a 404.
        final ImageView ok = new ImageView(activity);
        final ImageView missing = new ImageView(activity);
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.addView(ok, 40, 40);
        box.addView(missing, 40, 40);
        activity.setContentView(box);
        ImageLoader.loadImage(activity, base + "/en.jpg", R.drawable.paid_feature_placeholder, ok);
        ImageLoader.loadImage(activity, base + "/xx.jpg", R.drawable.paid_feature_placeholder, missing);
        // Waiting for two requests makes sure the failing load was answered too, and the extra
        // second lets its error path run before the placeholder is checked.
        waitFor(() -> loaded(ok) && server.getRequestCount() == 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.paid_feature_placeholder, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }
}
