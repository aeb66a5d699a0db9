/*
 * Holds the request code, data URI and extras for starting an intent.
 */
package yo.host.ui.landscape.viewmodel.state;

import android.net.Uri;
import android.os.Bundle;

public class IntentRequest {
	public int requestCode;
	public Uri uri;
	public Bundle extras;
}
