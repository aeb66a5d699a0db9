/*
 * Drives the landscape organizer through its import and editing flows end to end, reusing the
 * organizer test's helpers open, texts, card, click, result and waitFor. Each test starts a
 * PhotoLandscapeServer on a free port, points LandscapeServer at it, stores the home location,
 * loads a village JPEG from the assets as the photo bytes and clears FileProvider's static cache.
 * A flow is stepped by clicking speed dial items, popping the intent the organizer started for a
 * result and feeding a result back with answer(). Where the sky eraser is involved,
 * SkyEraserActivity is really built from that intent and its result is returned to the organizer.
 * Assertions then check files in the user landscape folder, the organizer's result and the
 * landscape collection.
 */
package yo.host.ui.landscape;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.landscape.LandscapeOrganizerTest.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import yo.app.R;
import yo.landscape.server.PhotoLandscapeServer;
import yo.lib.Storage;
import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.system.gallery.LocalLandscapeHelper;

/**
 * The organizer's flows started as a user starts them; the camera, gallery and file picker are
 * answered through Robolectric's activity results, the sky eraser is started from the intent the
 * organizer sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LandscapeFlowsTest {
    private PhotoLandscapeServer server;
    private byte[] photo;
    /**
     * The sky eraser's folder 1 under the application; saved and imported landscapes are expected
     * to land here.
     */
    private File userDir;

    @Before
    public void setUp() throws Exception {
        server = new PhotoLandscapeServer(0);
        // The address is static, so every test overwrites it with its own server's URL.
        LandscapeServer.address = server.getUrl();
        // An empty fragment stores the home location without a landscape of its own, unlike the
        // scope tests that pass a landscapeId.
        OrganizerStart.storeLocation("");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        rs.lib.util.FileUtils.copy(RuntimeEnvironment.getApplication().getAssets().open("landscape/thumb/village.jpg"), bytes);
        // Every file the tests create holds these same bytes.
        photo = bytes.toByteArray();
        userDir = new File(new SkyEraserFiles(RuntimeEnvironment.getApplication()).getDirPath(1));
        // FileProvider keeps the folders of the first app it saw; each test has new ones
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Granting READ_EXTERNAL_STORAGE up front lets the gallery and restore flows go on without a
     * permission request.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Creates dir as needed. A .yla name becomes a landscape archive whose manifest name is the
     * file name without the extension, so shared.yla is named 'shared'. Any other name gets the
     * raw photo bytes, so notes.txt holds JPEG data and is refused for its extension alone.
     */
    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        if (name.endsWith(".yla")) {
            LocalLandscapeHelper.write(file, name.replace(".yla", ""), photo);
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
        }
        return file;
    }

    /**
     * Opens the dial with its last child, the main button, then clicks each child whose visible
     * texts include word; texts are matched whole, so word must equal a label exactly.
     */
    private static void speedDialItem(Activity activity, String word) {
        ViewGroup speedDial = activity.findViewById(R.id.speedDial);
        speedDial.getChildAt(speedDial.getChildCount() - 1).performClick();
        for (int i = 0; i < speedDial.getChildCount(); i++) {
            if (texts(speedDial.getChildAt(i), new ArrayList<>()).contains(word)) speedDial.getChildAt(i).performClick();
        }
        // A single idle after all clicks lets the started activity or permission request be
        // recorded.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the activity the organizer started last, returns the intent it was started with. */
    private static Intent answer(Activity activity, int resultCode, Intent data) {
        // The popped entry's intent is passed back so receiveResult matches the request the
        // organizer made; the idle runs whatever the result handler posted.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(getMainLooper()).idle();
        return started.intent;
    }

    /** Starts the sky eraser as the organizer asked, renames the landscape when a name is given, saves; its result. */
    private static Intent saveInSkyEraser(Activity organizer, String name) {
        // Peeks instead of popping, so a later answer() can still pop and answer this same
        // request.
        Intent request = shadowOf(organizer).peekNextStartedActivityForResult().intent;
        assertEquals(SkyEraserActivity.class.getName(), request.getComponent().getClassName());
        // Built from the organizer's own request, so the eraser opens exactly the photo or
        // landscape the organizer chose.
        Activity skyEraser = Robolectric.buildActivity(SkyEraserActivity.class, request).setup().get();
        if (name != null) ((EditText) skyEraser.findViewById(R.id.name)).setText(name);
        skyEraser.findViewById(R.id.save).performClick();
        // The result intent's data is the saved landscape's file URI, which the tests hand back to
        // the organizer.
        assertEquals(Activity.RESULT_OK, shadowOf(skyEraser).getResultCode());
        return shadowOf(skyEraser).getResultIntent();
    }

    /**
     * Makes an outside activity resolve intents with this action, and with this MIME type when one
     * is given, so the organizer finds a handler for camera or browse; addDataType throws only for
     * a malformed type, which is rethrown unchecked.
     */
    private static void registerActivity(String action, String type) {
        ComponentName component = new ComponentName("other.app", "other.app.Picker");
        IntentFilter filter = new IntentFilter(action);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void galleryPhotoBecomesAPickedLandscape() throws Exception {
        grantStorage();
        Activity activity = open(new Intent()).get();
        speedDialItem(activity, "Gallery");
        Intent chooser = answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(activity.getCacheDir(), "photo.jpg"))));
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Intent saved = saveInSkyEraser(activity, null);
        File landscape = new File(saved.getData().getPath());
        assertEquals(userDir, landscape.getParentFile());
        answer(activity, Activity.RESULT_OK, saved);
        assertEquals(saved.getData().toString(), result(activity).getStringExtra("landscapeId"));
        assertEquals("Landscape", LocalLandscapeHelper.readManifest(landscape).getName());
    }

    @Test
    public void galleryAsksForTheStoragePermissionFirst() throws Exception {
        Activity activity = open(new Intent()).get();
        speedDialItem(activity, "Gallery");
        // Without the grant, the gallery asks for READ_EXTERNAL_STORAGE, and a denial shows a
        // rationale dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A permission required to open files", shadowOf(rationale).getMessage().toString());
        // The denial also leaves exactly one activity started for a result, under the same request
        // code as the permission request.
        assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grantStorage();
        // Once granted, the rationale's positive button goes on to the gallery chooser.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProviderAndBecomesALandscape() throws Exception {
        // A camera app must resolve ACTION_IMAGE_CAPTURE for the Camera item to start a capture.
        registerActivity(MediaStore.ACTION_IMAGE_CAPTURE, null);
        Activity activity = open(new Intent()).get();
        speedDialItem(activity, "Camera");
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The capture target is a FileProvider content URI whose file already exists in
        // files/photos, and the test writes the photo through the content resolver as a camera
        // would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("yo.app.fileprovider", output.getAuthority());
        File photoFile = new File(new File(activity.getFilesDir(), "photos"), output.getLastPathSegment());
        assertTrue(photoFile.exists());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The camera's result carries no data; the organizer reads the photo from the URI it
        // handed out.
        answer(activity, Activity.RESULT_OK, null);

        Intent saved = saveInSkyEraser(activity, "Morning");
        // Saving in the sky eraser removes the temporary camera photo.
        assertFalse(photoFile.exists());
        answer(activity, Activity.RESULT_OK, saved);
        assertEquals(saved.getData().toString(), result(activity).getStringExtra("landscapeId"));
        // The name typed in the eraser reaches the manifest held by the landscape collection.
        assertEquals("Morning", LandscapeInfoCollection.geti().get(saved.getData().toString()).getManifest().getName());
    }

    @Test
    public void browsedFilesAreImportedOpenedOrRefused() throws Exception {
        registerActivity(Intent.ACTION_GET_CONTENT, "*/*");
        Activity activity = open(new Intent()).get();
        File downloads = new File(activity.getCacheDir(), "downloads");

        speedDialItem(activity, "browse");
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(downloads, "notes.txt"))));
        // A file that is neither .yla nor an image is refused with this toast.
        assertEquals("Landscape file must have an .yla or image extension?", ShadowToast.getTextOfLatestToast());

        speedDialItem(activity, "browse");
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(downloads, "sea.png"))));
        Intent skyEraser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An image file is opened as a new photo in the sky eraser.
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", skyEraser.getAction());

        speedDialItem(activity, "browse");
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(downloads, "shared.yla"))));
        // A .yla file is copied into userDir under its own name and picked at once, which finishes
        // the organizer; the wait covers the time the import takes.
        waitFor(activity::isFinishing);
        File imported = new File(userDir, "shared.yla");
        assertEquals(Uri.fromFile(imported).toString(), result(activity).getStringExtra("landscapeId"));
        assertEquals("shared", LocalLandscapeHelper.readManifest(imported).getName());
    }

    @Test
    public void actionModeSelectsDeletesSharesAndEdits() throws Exception {
        grantStorage();
        File a = file(userDir, "a.yla");
        File b = file(userDir, "b.yla");
        Activity activity = open(new Intent()).get();
        RecyclerView mine = card(activity, "My landscapes");
        // Thumbnails go to folder 3 with the .thumb_new2 suffix; a's thumbnail existing shows the
        // list was bound.
        waitFor(() -> new File(new SkyEraserFiles(activity).getDirPath(3), "a.yla.thumb_new2").exists());

        String first = texts(mine.getLayoutManager().findViewByPosition(0), new ArrayList<>()).get(0);
        File firstFile = new File(userDir, first + ".yla");
        File thumb = new File(new SkyEraserFiles(activity).getDirPath(3), first + ".yla.thumb_new2");
        // A long click starts action mode with that item selected; clicking item 1 twice selects
        // and then deselects it, leaving only item 0 tinted.
        mine.getLayoutManager().findViewByPosition(0).performLongClick();
        assertNotNull(activity.findViewById(R.id.action_delete));
        click(mine, 1);
        click(mine, 1);
        assertEquals(View.VISIBLE, mine.getLayoutManager().findViewByPosition(0).findViewById(R.id.tint).getVisibility());
        assertEquals(View.INVISIBLE, mine.getLayoutManager().findViewByPosition(1).findViewById(R.id.tint).getVisibility());
        // With one landscape selected, the confirm names it; confirming removes both its .yla file
        // and its thumbnail, keeps the other landscape and ends action mode.
        activity.findViewById(R.id.action_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete landscape \"" + first + "\"?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> mine.getAdapter().getItemCount() == 1);
        assertFalse(firstFile.exists() || thumb.exists());
        assertTrue(a.exists() || b.exists());
        assertNull(activity.findViewById(R.id.action_delete));

        mine.getLayoutManager().findViewByPosition(0).performLongClick();
        activity.findViewById(R.id.action_share).performClick();
        // Share starts a chooser wrapping ACTION_SEND_MULTIPLE with one stream for the one
        // selected landscape; answer() pops that chooser.
        Intent share = answer(activity, Activity.RESULT_OK, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        mine.getLayoutManager().findViewByPosition(0).performLongClick();
        activity.findViewById(R.id.action_props).performClick();
        // Properties starts the eraser's properties action; the request is popped and left
        // unanswered.
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // the saved edit drops the old thumbnail, so a new one is made
        File edited = new File(thumb.getParentFile(), texts(mine.getLayoutManager().findViewByPosition(0), new ArrayList<>()).get(0) + ".yla.thumb_new2");
        waitFor(edited::exists);
        // Dating the thumbnail to 0 lets a rewrite after the edit show up as a later timestamp.
        edited.setLastModified(0);
        mine.getLayoutManager().findViewByPosition(0).performLongClick();
        activity.findViewById(R.id.action_edit).performClick();
        // Edit opens the landscape in the eraser; saving it as 'Bay' relabels the item and
        // rewrites its thumbnail.
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE", shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(activity, Activity.RESULT_OK, saveInSkyEraser(activity, "Bay"));
        waitFor(() -> texts(mine, new ArrayList<>()).contains("Bay") && edited.lastModified() > 0);

        mine.getLayoutManager().findViewByPosition(0).performLongClick();
        // Closing action mode clears the tint without finishing the organizer.
        activity.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, mine.getLayoutManager().findViewByPosition(0).findViewById(R.id.tint).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editLandscapeOpensTheCurrentLandscapeAndPicksIt() throws Exception {
        String current = Uri.fromFile(file(userDir, "home.yla")).toString();
        Activity activity = open(new Intent().putExtra("extra_current_landscape", current).putExtra("extra_edit_enabled", true)).get();
        activity.findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(current, shadowOf(activity).peekNextStartedActivityForResult().intent.getDataString());
        answer(activity, Activity.RESULT_OK, saveInSkyEraser(activity, null));
        assertEquals(current, result(activity).getStringExtra("landscapeId"));
    }

    @Test
    public void restoreLandscapesAsksForThePermissionAndReports() throws Exception {
        grantStorage();
        Activity activity = open(new Intent()).get();
        // With nothing in userDir, the restore reports that no landscapes were found.
        activity.findViewById(R.id.restore_user_gallery).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("No landscapes found", ShadowToast.getTextOfLatestToast());

        // In the second round a landscape exists and the permission is denied, so a freshly opened
        // organizer asks for it on restore; granting before the callback lets the restore read the
        // folder and report success.
        file(userDir, "kept.yla");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = open(new Intent()).get();
        activity.findViewById(R.id.restore_user_gallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "Your landscapes restored".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void migrationMovesTheOtherEditionsFilesAndTheModelFollows() throws Exception {
        Field source = LandscapeMigrationHelper.class.getDeclaredField("sourceDirName");
        source.setAccessible(true);
        File old = file(new File(Storage.getPublicDirPath((String) source.get(new LandscapeMigrationHelper()))), "old.yla");
        String oldId = "file://" + old.getAbsolutePath();
        LandscapeInfo info = new LandscapeInfo(Uri.parse(oldId));
        info.setManifest(LocalLandscapeHelper.readManifest(old));
        info.setLocalInfo(new LocalLandscapeInfo(oldId));
        info.getLocalInfo().setUnlockTimestamp(5);
        LandscapeInfoCollection.geti().put(info);

        Activity activity = open(new Intent()).get();
        assertTrue(texts(card(activity, "My landscapes"), new ArrayList<>()).contains("old"));
        File moved = new File(userDir, "old.yla");
        assertTrue(moved.exists() && !old.exists());
        assertNull(LandscapeInfoCollection.geti().get(oldId));
        assertEquals(5, LandscapeInfoCollection.geti().get("file://" + moved.getAbsolutePath()).getLocalInfo().getUnlockTimestamp());
    }
}
