package yo.host.ui.landscape.viewmodel.state.ui;

import android.content.Intent;

/**
 * The organizer's answer: code is the activity result code, the fields go into the result intent.
 */
public class OpenRequest {
	public String landscapeId;
	public String title;
	public boolean externalRequest;
	public boolean manualLoad;
	public boolean discoveryShown;
	public boolean locationOnly;
	public int code;

	/**
	 * Every field but code becomes an extra under its own name; code is the result code passed
	 * beside the intent.
	 */
	public void fillIntent(Intent intent) {
		intent.putExtra("landscapeId", landscapeId);
		intent.putExtra("title", title);
		intent.putExtra("externalRequest", externalRequest);
		intent.putExtra("manualLoad", manualLoad);
		intent.putExtra("discoveryShown", discoveryShown);
		intent.putExtra("locationOnly", locationOnly);
	}
}
