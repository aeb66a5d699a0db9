/*
 * onCreate loads the photo bytes and the target file once, and save writes them under the typed
 * name. Both work on the same fields, so save relies on onCreate having succeeded.
 */
package yo.lib.skyeraser.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import rs.lib.Debug;
import rs.lib.locale.Strings;
import rs.lib.util.FileUtils;
import yo.app.R;
import yo.lib.skyeraser.core.SkyEraserFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.system.gallery.LocalLandscapeHelper;

/**
 * Makes and edits photo landscapes for the organizer. ACTION_OPEN_NEW_PHOTO takes a photo (the data)
 * and Save writes it as a new landscape file in the user landscapes folder; ACTION_OPEN_LANDSCAPE and
 * ACTION_OPEN_PROPERTIES take a local landscape (the data, its id) and Save writes its file again.
 * Save answers RESULT_OK with the landscape id as data, param_landscape_updated and extra_has_changes;
 * Cancel answers RESULT_CANCELED.
 */
public class SkyEraserActivity extends AppCompatActivity {
	private static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
	private EditText myName;
	private byte[] myPhoto;
	private File myFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sky_eraser_activity);
		myName = findViewById(R.id.name);
		// For a new photo the data is a content Uri read through the resolver. Otherwise its path
		// is taken as the landscape file itself.
		Uri uri = getIntent().getData();
		try {
			if (ACTION_OPEN_NEW_PHOTO.equals(getIntent().getAction())) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = getContentResolver().openInputStream(uri)) {
					FileUtils.copy(in, bytes);
				}
				myPhoto = bytes.toByteArray();
				// The new file goes to the user landscapes folder (kind 1) and is named from the
				// current time, so two new photos a millisecond apart get different names.
				myFile = new SkyEraserFiles(this).getFile("landscape_" + System.currentTimeMillis(), 1);
				myName.setText(Strings.get("Landscape"));
			} else {
				myFile = new File(uri.getPath());
				myPhoto = LocalLandscapeHelper.readPhoto(myFile);
				myName.setText(LocalLandscapeHelper.readManifest(myFile).getName());
			}
		} catch (Exception e) {
			// Any failure ends the activity with no result set, which the caller sees as
			// RESULT_CANCELED.
			Debug.log("SkyEraserActivity", "can not open %s: %s", uri, e);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeByteArray(myPhoto, 0, myPhoto.length));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save() {
		String name = myName.getText().toString();
		try {
			// On a write failure the activity stays open with a toast so the user can retry;
			// nothing is registered or deleted.
			LocalLandscapeHelper.write(myFile, name, myPhoto);
		} catch (Exception e) {
			Toast.makeText(this, Strings.get("Error"), Toast.LENGTH_SHORT).show();
			return;
		}
		Uri landscapeUri = Uri.fromFile(myFile);
		LandscapeInfo info = new LandscapeInfo(landscapeUri);
		info.setManifest(new LandscapeManifest(name));
		// put keeps the local info already stored under this id, so an edited landscape keeps its
		// new mark and unlock time.
		LandscapeInfoCollection.geti().put(info);
		// The source is deleted only after the landscape file was written, so a failed save does
		// not lose the photo.
		if (getIntent().getBooleanExtra("param_remove_source", false)) {
			getContentResolver().delete(getIntent().getData(), null, null);
		}
		setResult(RESULT_OK, new Intent().setData(landscapeUri).putExtra("param_landscape_updated", true).putExtra("extra_has_changes", true));
		finish();
	}
}
