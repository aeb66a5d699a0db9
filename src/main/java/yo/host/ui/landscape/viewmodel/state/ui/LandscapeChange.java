package yo.host.ui.landscape.viewmodel.state.ui;

/**
 * A change of one item in a category; landscapeId is the category id.
 */
public class LandscapeChange {
	public String landscapeId;
	public int position;
	public boolean selected;
	public boolean removed;
}
