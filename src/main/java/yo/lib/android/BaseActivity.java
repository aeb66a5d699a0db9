package yo.lib.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity showing one fragment in a container of its layout. onCreate runs doBeforeCreate,
 * then doCreate (which sets the content view and may finish the activity), then adds the fragment
 * of doCreateFragment to the container on a first start. Back goes to the fragment first.
 * uiContext names the UI the screen belongs to; nothing here reads it.
 */
public class BaseActivity extends AppCompatActivity {
	private final int myFragmentContainerId;

	public BaseActivity(Object uiContext, int fragmentContainerId) {
		myFragmentContainerId = fragmentContainerId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so it can set what must come first, such as the theme.
		doBeforeCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		doCreate(savedInstanceState);
		// After re-creation the fragment manager restores the fragment itself, so adding another
		// would duplicate it; a finishing activity needs none.
		if (savedInstanceState != null || isFinishing()) return;
		Fragment fragment = doCreateFragment(savedInstanceState);
		if (fragment != null) {
			// commit is asynchronous, so the fragment cannot be found in the container immediately
			// after this line.
			getSupportFragmentManager().beginTransaction().add(myFragmentContainerId, fragment).commit();
		}
	}

	protected void doBeforeCreate(Bundle savedInstanceState) {
	}

	protected void doCreate(Bundle savedInstanceState) {
	}

	protected Fragment doCreateFragment(Bundle savedInstanceState) { return createFragment(savedInstanceState); }

	protected Fragment createFragment(Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(myFragmentContainerId);
		// Only a BaseFragment can consume Back; any other fragment leaves it to the activity.
		if (fragment instanceof BaseFragment && ((BaseFragment) fragment).doBackPressed()) return;
		super.onBackPressed();
	}
}
