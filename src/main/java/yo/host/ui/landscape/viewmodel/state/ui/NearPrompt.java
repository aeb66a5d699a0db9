package yo.host.ui.landscape.viewmodel.state.ui;

/**
 * Asks to show the items of a category again.
 */
public class NearPrompt {
	public String categoryId;
	public boolean changed;

	/**
	 * Keeps the category id and the changed flag exactly as given.
	 */
	public NearPrompt(String categoryId, boolean changed) {
		this.categoryId = categoryId;
		this.changed = changed;
	}
}
