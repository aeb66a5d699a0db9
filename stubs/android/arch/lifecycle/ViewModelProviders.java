// Stands in for android.arch.lifecycle.ViewModelProviders (not served for support library 27): one model of each class
// per activity, kept in a retained headless fragment across recreation and cleared when the activity finishes.
package android.arch.lifecycle;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProviders {
	private static final String TAG = "android.arch.lifecycle.ViewModelProviders.HolderFragment";
	private static final Map<FragmentActivity, HolderFragment> ourPending = new WeakHashMap<>();

	public static ViewModelProvider of(FragmentActivity activity) {
		FragmentManager manager = activity.getSupportFragmentManager();
		HolderFragment holder = (HolderFragment) manager.findFragmentByTag(TAG);
		if (holder == null) holder = ourPending.get(activity);
		if (holder == null) {
			holder = new HolderFragment();
			ourPending.put(activity, holder);
			manager.beginTransaction().add(holder, TAG).commitAllowingStateLoss();
		}
		return new ViewModelProvider(holder, activity.getApplication());
	}

	public static class ViewModelProvider {
		private final HolderFragment myHolder;
		private final Application myApplication;

		ViewModelProvider(HolderFragment holder, Application application) {
			myHolder = holder;
			myApplication = application;
		}

		public <T extends ViewModel> T get(Class<T> modelClass) {
			ViewModel model = myHolder.myModels.get(modelClass.getName());
			if (model == null) {
				try {
					// Only an Application constructor is tried here. The real default factory uses
					// it just for AndroidViewModel subclasses and builds other models with their
					// no-argument constructor, which this stub turns into a RuntimeException.
					model = modelClass.getConstructor(Application.class).newInstance(myApplication);
				} catch (Exception e) {
					throw new RuntimeException("Cannot create " + modelClass, e);
				}
				myHolder.myModels.put(modelClass.getName(), model);
			}
			return modelClass.cast(model);
		}
	}

	public static class HolderFragment extends Fragment {
		final Map<String, ViewModel> myModels = new HashMap<>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
			ourPending.remove(getActivity());
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			for (ViewModel model : myModels.values()) {
				model.onCleared();
			}
			myModels.clear();
		}
	}
}
