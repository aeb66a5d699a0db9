/*
 * Shows the radar map screen. The base activity gets the app name and the fragment container id,
 * doCreate hides the action bar and inflates the map layout, and createFragment supplies the
 * RadarFragment placed in that container. An analytics screen view named "Radar" is sent once the
 * layout has inflated.
 */
package yo.radar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.InflateException;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Engine;
import rs.lib.locale.Strings;

import yo.app.R;
import yo.lib.android.BaseActivity;

public class RadarActivity extends BaseActivity {

    public RadarActivity() {
        super(Strings.APP_NAME, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        try {
            setContentView(R.layout.activity_map);
        }
        catch (InflateException e) {
            // If inflation fails, the activity shows a toast, finishes and returns early, so no
            // analytics hit is sent.
            Toast.makeText(this, Strings.localize("Error"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Tracker tracker = Engine.getInstance().getTracker();
        tracker.setScreenName("Radar");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new RadarFragment();
    }
}
