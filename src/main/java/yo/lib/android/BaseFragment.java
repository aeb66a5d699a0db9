package yo.lib.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The fragment of a BaseActivity. Its start arguments are the activity's intent, and its result
 * is the activity's result.
 */
public class BaseFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return doCreateView(inflater, container, savedInstanceState);
	}

	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onDestroy() {
		// doDestroy runs before super.onDestroy, while the fragment is still set up.
		doDestroy();
		super.onDestroy();
	}

	public void doDestroy() {
	}

	/** True when the fragment handled Back. */
	public boolean doBackPressed() {
		return false;
	}

	/** The activity's intent; null while detached. */
	public Intent getIntent() {
		return getActivity() == null ? null : getActivity().getIntent();
	}

	public Intent getStartArguments() { return getIntent(); }

	/** Sets the activity's result and closes it. */
	public void setResult(int resultCode, Intent data) {
		// Needs an attached fragment, because getActivity() is null otherwise; finishing closes
		// the screen right after the result is set.
		getActivity().setResult(resultCode, data);
		getActivity().finish();
	}

	/** Looks the id up in the activity's views. */
	public View findView(int id) {
		// Searches the whole activity's views, not only this fragment's own view.
		return getActivity().findViewById(id);
	}
}
