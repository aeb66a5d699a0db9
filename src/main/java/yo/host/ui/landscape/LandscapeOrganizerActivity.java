/*
 * Hosts the landscape organizer screen: the base activity receives the UI context and the
 * placeholder id, and doCreateFragment supplies a LandscapeOrganizerFragment for it. Before
 * creation, phones are locked to portrait. On creation the layout and toolbar are set up, the
 * shared Picasso holder is initialized and the title is localized. createFragment is protected so
 * a subclass can return a different fragment.
 */
package yo.host.ui.landscape;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.picasso.Picasso;

import rs.lib.DeviceInfo;
import rs.lib.locale.Strings;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.thumb.PicassoHolder;
import yo.lib.android.BaseActivity;

public class LandscapeOrganizerActivity extends BaseActivity {

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState)
    {
        return createFragment(savedInstanceState);
    }

    public LandscapeOrganizerActivity() {
        super(Host.geti().uiContext, R.id.fragment_placeholder);
    }

    @Override
    protected void doBeforeCreate(Bundle savedInstanceState)
	{
		// Applies only to phones; below API 18 USER_PORTRAIT does not exist, so plain portrait is
		// used there.
		if (DeviceInfo.isPhone)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			}
		}
	}

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);

        // Stores the Picasso instance for this context in PicassoHolder for the landscape
        // thumbnail code.
        PicassoHolder.init(Picasso.with(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation behaves like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The up arrow is shown only on phones.
        if (DeviceInfo.isPhone) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        setTitle(Strings.get("Landscapes"));
    }

    protected LandscapeOrganizerFragment createFragment(Bundle bundle) {
        return new LandscapeOrganizerFragment();
    }
}
