/*
 * Tests the landscape organizer screen and supplies the helpers that the flow tests import
 * statically. Each test starts a PhotoLandscapeServer on a free port, points LandscapeServer at it
 * and stores the home location. open() adds locationId '#home', sets the activity up and waits
 * until the categories list has items and one child view per item. texts gathers visible non-empty
 * texts depth first, card finds a category's inner list by its title, click clicks an item and
 * idles, and result asserts the activity is finishing before returning its result intent. Cases
 * cover cards and thumbnails, picking and cancelling, the scope dialog, locked nearby landscapes,
 * the speed dial, recreation and unlock expiry.
 */
package yo.host.ui.landscape;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import showcase.ui.view.core.ShowcaseView;
import yo.app.R;
import yo.app.view.ads.RewardedVideoWithFallbackController;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.landscape.server.PhotoLandscapeServer;
import yo.lib.landscape.LandscapeIds;
import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.system.gallery.LocalLandscapeHelper;

/**
 * The organizer screen started as Android starts it, on a stored home geo-location "Town" with two
 * nearby photo landscapes on the landscape server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LandscapeOrganizerTest {
    /**
     * The first two built-in ids; in the live card, position 0 is the default entry, VILLAGE is at
     * 1 and VALLEY at 2.
     */
    private static final String VILLAGE = LandscapeIds.BUILT_IN.get(0);
    private static final String VALLEY = LandscapeIds.BUILT_IN.get(1);
    private PhotoLandscapeServer server;

    @Before
    public void setUp() throws Exception {
        server = new PhotoLandscapeServer(0);
        LandscapeServer.address = server.getUrl();
        OrganizerStart.storeLocation("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Up to 300 rounds of 50 ms looper time and 10 ms real sleep, so at least 3 s in all; the
     * final assert fails the test if the condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static ActivityController<LandscapeOrganizerActivity> open(Intent intent) throws InterruptedException {
        // putExtra changes the given intent in place, so an intent reused across open calls just
        // gets the same locationId again.
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent.putExtra("locationId", "#home")).setup();
        RecyclerView list = controller.get().findViewById(R.id.categories_list);
        // One child per item means every card row is laid out, which card() needs because it scans
        // child views, not adapter positions.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
        return controller;
    }

    static LandscapeOrganizerViewModel viewModel(Activity activity) {
        // The same provider and activity give back the same view model, which the rotation test
        // checks with assertSame.
        return ViewModelProviders.of((LandscapeOrganizerActivity) activity).get(LandscapeOrganizerViewModel.class);
    }

    /**
     * Skips INVISIBLE and GONE subtrees and empty texts; it appends to out and returns it, so a
     * call can build and return the list in one expression.
     */
    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The item list of the card whose title is given. */
    static RecyclerView card(Activity activity, String title) {
        // Only rows currently laid out are searched, so a card scrolled off screen ends in the
        // AssertionError.
        RecyclerView categories = activity.findViewById(R.id.categories_list);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row.findViewById(R.id.list);
        }
        throw new AssertionError("no card " + title);
    }

    private static boolean thumbnailLoaded(RecyclerView card, int position) {
        View item = card.getLayoutManager().findViewByPosition(position);
        // A thumbnail counts as loaded once its drawable's class is named PicassoDrawable, the
        // drawable Picasso sets for a loaded image.
        return item != null && ((android.widget.ImageView) item.findViewById(R.id.picture)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    static void click(RecyclerView card, int position) {
        card.getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static Intent result(Activity activity) {
        // Every pick or cancel path finishes the activity, so asserting it first catches a flow
        // that left the screen open.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void opensWithCardsThumbnailsAndSelection() throws Exception {
        // Folder 4 holds recent landscapes; a one-byte photo is enough for the Recent card to list
        // 'Old'.
        File recent = new File(new SkyEraserFiles(RuntimeEnvironment.getApplication()).getDirPath(4), "old.yla");
        LocalLandscapeHelper.write(recent, "Old", new byte[]{1});
        // resolvedLocationId '100' with extra_show_default_landscape adds the 'Default (Village)'
        // entry, and selectedLandscapeId VALLEY activates its selector.
        Intent intent = new Intent().putExtra("extra_show_default_landscape", true).putExtra("resolvedLocationId", "100").putExtra("selectedLandscapeId", VALLEY);
        Activity activity = open(intent).get();

        assertEquals("Landscapes", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> texts = texts(activity.findViewById(R.id.categories_list), new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Live landscapes", "Default (Village)", "Village", "Valley", "Nearby", "My landscapes", "Recent", "Old")));
        RecyclerView live = card(activity, "Live landscapes");
        RecyclerView nearby = card(activity, "Nearby");
        // the built-in thumbnails come from the assets; the nearby ones from the server once two have loaded
        waitFor(() -> thumbnailLoaded(live, 1) && thumbnailLoaded(live, 2));
        waitFor(() -> thumbnailLoaded(nearby, 0) && thumbnailLoaded(nearby, 1));
        // Card 1 is Nearby, and the view model marks its item 1 as seen once it has been shown.
        assertTrue(viewModel(activity).getLandscapes().getValue().get(1).items.get(1).isVisible);
        assertTrue(live.getLayoutManager().findViewByPosition(2).findViewById(R.id.selector).isActivated());
        assertFalse(live.getLayoutManager().findViewByPosition(1).findViewById(R.id.selector).isActivated());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation button is the toolbar's ImageButton child; clicking it cancels as back
        // does.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickReturnsLandscapeDemoReturnsNullBackCancels() throws Exception {
        // Marking Village new lets the test check that picking it clears the new flag.
        LocalLandscapeInfo localInfo = new LocalLandscapeInfo(VILLAGE);
        localInfo.setNew(true);
        LandscapeInfoCollection.geti().get(VILLAGE).setLocalInfo(localInfo);
        Intent intent = new Intent().putExtra("extra_show_default_landscape", true).putExtra("resolvedLocationId", "100");

        Activity activity = open(intent).get();
        click(card(activity, "Live landscapes"), 1);
        Intent data = result(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(VILLAGE, data.getStringExtra("landscapeId"));
        assertEquals("Village", data.getStringExtra("title"));
        assertFalse(data.getBooleanExtra("locationOnly", true));
        assertFalse(LandscapeInfoCollection.geti().get(VILLAGE).getLocalInfo().isNew());

        activity = open(intent).get();
        // Position 0 is the default entry; picking it returns OK with no landscape id.
        click(card(activity, "Live landscapes"), 0);
        assertNull(result(activity).getStringExtra("landscapeId"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = open(intent).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void scopeDialogAsksBeforeAPickThatCrossesTheScope() throws Exception {
        // the location has a landscape of its own, so the scope starts as "this location"
        OrganizerStart.storeLocation("\"landscapeId\": \"" + VALLEY + "\", ");
        Activity activity = open(new Intent()).get();
        View binding = activity.findViewById(R.id.landscape_binding);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_section).getVisibility());
        assertTrue(texts(binding, new ArrayList<>()).containsAll(java.util.Arrays.asList("Where to show the landscape?", "Town")));
        // a specific landscape for "this location" asks first; Cancel drops the pick
        click(card(activity, "Live landscapes"), 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Two choices: item 0 keeps 'this location' and goes on with the pick, as the OK case
        // below shows; cancelling drops the pick and leaves the scope unchanged.
        assertEquals(2, confirm.getListView().getAdapter().getCount());
        confirm.cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(texts(binding, new ArrayList<>()).contains("Town"));

        binding.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(confirm, dialog);
        assertTrue(texts(dialog.getListView().getAdapter().getView(1, null, dialog.getListView()), new ArrayList<>()).containsAll(java.util.Arrays.asList("Everywhere I go", "Keep the landscape while moving between cities")));
        shadowOf(dialog).clickOnItem(1);
        assertTrue(texts(binding, new ArrayList<>()).contains("Everywhere I go"));
        assertFalse(dialog.isShowing());

        // OK applies the choice and goes on with the pick
        activity = open(new Intent()).get();
        click(card(activity, "Live landscapes"), 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent data = result(activity);
        assertEquals(VILLAGE, data.getStringExtra("landscapeId"));
        // locationOnly true returns the 'this location' scope along with the pick.
        assertTrue(data.getBooleanExtra("locationOnly", false));
    }

    @Test
    public void scopeDialogAsksAgainAfterACancelOrAnAnswerWithNothingPending() throws Exception {
        OrganizerStart.storeLocation("\"landscapeId\": \"" + VALLEY + "\", ");
        Activity activity = open(new Intent()).get();
        // Cancelling keeps no answer, so the next pick asks again with a new dialog.
        click(card(activity, "Live landscapes"), 0);
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        cancelled.cancel();
        shadowOf(getMainLooper()).idle();
        click(card(activity, "Live landscapes"), 0);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(cancelled, again);
        again.cancel();
        shadowOf(getMainLooper()).idle();

        // the scope chosen from the header leaves no pick pending, so a pick still asks
        activity.findViewById(R.id.landscape_binding).performClick();
        AlertDialog header = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(header).clickOnItem(0);
        click(card(activity, "Live landscapes"), 0);
        // A dialog other than the header's list shows that the pick asked again instead of
        // finishing.
        assertNotSame(header, ShadowAlertDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSelectedServerLandscapeWhoseManifestIsNotLoadedIsListed() throws Exception {
        // Sea is in the collection without a manifest; when selected it is listed in Nearby as a
        // third item, at position 0, titled 'Unknown'.
        String sea = LandscapeServer.resolvePhotoLandscapeUrl("sea");
        LandscapeInfoCollection.geti().put(new yo.lib.stage.landscape.LandscapeInfo(android.net.Uri.parse(sea)));
        Activity activity = open(new Intent().putExtra("selectedLandscapeId", sea)).get();
        assertEquals(3, card(activity, "Nearby").getAdapter().getItemCount());
        assertEquals("Unknown", viewModel(activity).getLandscapes().getValue().get(1).items.get(0).title);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void aShortScreenShowsTheNearbyRowWhenScrolledTo() throws Exception {
        // only the first row fits, so the nearby row is bound after its items were marked seen
        Activity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, new Intent().putExtra("locationId", "#home")).setup().get();
        RecyclerView categories = activity.findViewById(R.id.categories_list);
        // The test waits on the view model instead of the views, because the Nearby row is not
        // laid out yet.
        waitFor(() -> categories.getAdapter().getItemCount() > 0 && viewModel(activity).getLandscapes().getValue().get(1).items.get(1).isVisible);
        // Scrolling binds the Nearby row, and its thumbnails must still load although its items
        // were marked seen earlier.
        categories.scrollToPosition(1);
        shadowOf(getMainLooper()).idle();
        RecyclerView nearby = card(activity, "Nearby");
        waitFor(() -> thumbnailLoaded(nearby, 0) && thumbnailLoaded(nearby, 1));
    }

    @Test
    public void lockedNearbyLandscapeUnlocksOnlyAfterAWatchedVideo() throws Exception {
        Activity activity = open(new Intent()).get();
        RecyclerView nearby = card(activity, "Nearby");
        // Nearby item 1 is locked and item 0 is not.
        waitFor(() -> viewModel(activity).getLandscapes().getValue().get(1).items.get(1).isVisible);
        assertEquals(View.VISIBLE, nearby.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_locked).getVisibility());
        assertEquals(View.GONE, nearby.getLayoutManager().findViewByPosition(0).findViewById(R.id.iv_locked).getVisibility());

        // A locked item opens an unlock dialog; a failed video keeps the screen open and adds
        // nothing to the collection.
        click(nearby, 1);
        AlertDialog unlock = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(texts(unlock.getWindow().getDecorView(), new ArrayList<>()).contains("Watch a short video to unlock the landscape for 3 days"));
        unlock.findViewById(R.id.watch_interstitial).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        String hill = LandscapeServer.resolvePhotoLandscapeUrl("hill");
        assertNull(LandscapeInfoCollection.geti().get(hill));

        // After a successful video, hill is unlocked now, added to the collection and returned
        // with manualLoad set.
        RewardedVideoWithFallbackController.nextSuccess = true;
        unlock.findViewById(R.id.watch_interstitial).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(hill, result(activity).getStringExtra("landscapeId"));
        assertTrue(result(activity).getBooleanExtra("manualLoad", false));
        long unlocked = LandscapeInfoCollection.geti().get(hill).getLocalInfo().getUnlockTimestamp();
        // A one-minute window around now allows for slow runs.
        assertTrue(Math.abs(System.currentTimeMillis() - unlocked) < 60000);

        // A new screen reads the stored unlock and shows hill without the lock.
        Activity again = open(new Intent()).get();
        RecyclerView nearbyAgain = card(again, "Nearby");
        waitFor(() -> nearbyAgain.getLayoutManager().findViewByPosition(1) != null);
        assertEquals(View.GONE, nearbyAgain.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_locked).getVisibility());
    }

    @Test
    public void getFullVersionReturnsResult11() throws Exception {
        Activity activity = open(new Intent()).get();
        RecyclerView nearby = card(activity, "Nearby");
        waitFor(() -> viewModel(activity).getLandscapes().getValue().get(1).items.get(1).isVisible);
        click(nearby, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.install_full_version).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(11, shadowOf(activity).getResultCode());
    }

    @Test
    public void speedDialOpensClosesShowsTheAllowedItemsAndItsDiscovery() throws Exception {
        // With openEnabled false the dial offers Camera but not Gallery.
        Activity activity = open(new Intent().putExtra("openEnabled", false)).get();
        ViewGroup speedDial = activity.findViewById(R.id.speedDial);
        View mainFab = speedDial.getChildAt(speedDial.getChildCount() - 1);
        mainFab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedDialOverlay).getVisibility());
        List<String> items = texts(speedDial, new ArrayList<>());
        assertTrue(items.toString(), items.contains("Camera") && !items.contains("Gallery"));
        mainFab.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.speedDialOverlay).getVisibility());
        // Once the dial is closed, only one text stays visible in it.
        assertEquals(1, texts(speedDial, new ArrayList<>()).size());

        // the discovery showcase masks the screen around the speed dial
        Activity discovery = open(new Intent().putExtra("extra_gallery_and_camera_buttons_discovery", true)).get();
        ViewGroup decor = (ViewGroup) discovery.getWindow().getDecorView();
        // The showcase view is the decor view's last child, drawn above the content.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof ShowcaseView);
        speedDial = discovery.findViewById(R.id.speedDial);
        speedDial.getChildAt(speedDial.getChildCount() - 1).performClick();
        // A second of looper time passes before the dial's items are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(speedDial, new ArrayList<>()).containsAll(java.util.Arrays.asList("Gallery", "Camera")));
    }

    @Test
    public void rotationKeepsTheViewModelAndTheScreenState() throws Exception {
        ActivityController<LandscapeOrganizerActivity> controller = open(new Intent());
        LandscapeOrganizerViewModel model = viewModel(controller.get());

        // recreate destroys and rebuilds the activity within the same controller. The view model
        // survives, the list rebinds its three cards, and the placeholder fragment again holds two
        // child fragments.
        controller.recreate();
        RecyclerView list = controller.get().findViewById(R.id.categories_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertSame(model, viewModel(controller.get()));
        assertEquals(2, controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder).getChildFragmentManager().getFragments().size());
        assertTrue(texts(controller.get().findViewById(R.id.top_section), new ArrayList<>()).containsAll(java.util.Arrays.asList("Where to show the landscape?", "Everywhere I go")));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void unlockLastsTheRemoteConfigDaysAndItemsCompareByTheirId() throws Exception {
        String hill = LandscapeServer.resolvePhotoLandscapeUrl("hill");
        yo.lib.stage.landscape.LandscapeInfo info = new yo.lib.stage.landscape.LandscapeInfo(android.net.Uri.parse(hill));
        info.setLocalInfo(new LocalLandscapeInfo(hill));
        LandscapeInfoCollection.geti().put(info);
        // The card controller runs without a screen, with default args and the location whose id
        // is 100.
        PhotoLandscapeCardController controller = new PhotoLandscapeCardController();
        controller.applyArgs(new LandscapeOrganizerArgs());
        controller.setLocationInfo(yo.lib.model.location.LocationInfoCollection.geti().get("100"));
        // Milliseconds per day. An unlock two days old still counts and one four days old has
        // lapsed, so the unlock length lies between 2 and 4 days; the unlock dialog says 3.
        long day = 86400000L;
        info.getLocalInfo().setUnlockTimestamp(System.currentTimeMillis() - 2 * day);
        assertTrue(controller.loadItems().get(1).unlocked);
        info.getLocalInfo().setUnlockTimestamp(System.currentTimeMillis() - 4 * day);
        assertFalse(controller.loadItems().get(1).unlocked);
        // Item 0 stays unlocked whatever hill's timestamp is.
        assertTrue(controller.loadItems().get(0).unlocked);

        // nearby items have no landscape info: equality follows the id
        assertEquals(new NearLandscapeItem(hill), new NearLandscapeItem(hill));
        assertNotEquals(new NearLandscapeItem(hill), new NearLandscapeItem(hill + "2"));
    }
}
