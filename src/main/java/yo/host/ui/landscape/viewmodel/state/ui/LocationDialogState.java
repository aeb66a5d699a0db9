package yo.host.ui.landscape.viewmodel.state.ui;

/**
 * The discovery overlay over the speed dial: highlightFab while the button itself is highlighted,
 * fabOpened once the first expand moved the highlight to the action items.
 */
public class LocationDialogState {
	public boolean visible;
	public boolean highlightFab;
	public boolean fabOpened;

	/**
	 * All three flags start false; the other constructor sets only visible.
	 */
	public LocationDialogState() {
	}

	public LocationDialogState(boolean visible) {
		this.visible = visible;
	}
}
