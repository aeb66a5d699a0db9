/*
 * Loading flag with optional text; LOADING and DONE are shared instances whose text starts null.
 */
package yo.host.ui.landscape.viewmodel.state;

public class LoadState {
	public static final LoadState LOADING = new LoadState(true);
	public static final LoadState DONE = new LoadState(false);

	public boolean active;
	public CharSequence text;

	public LoadState(boolean active) {
		this.active = active;
	}
}
