package yo.host.ui.landscape.viewmodel.state.ui;

/**
 * A change of one item in a category.
 */
public class LandscapeChange {
	/**
	 * position is an index within the category named by categoryId.
	 */
	public String categoryId;
	public int position;
	public boolean selected;
	public boolean removed;
}
