/*
 * A scroll position: the category index, then the item index within it.
 */
package yo.host.ui.landscape.viewmodel.state;

public class ScrollTarget {
	public int categoryPosition;
	public int itemPosition;

	public ScrollTarget(int categoryPosition, int itemPosition) {
		this.categoryPosition = categoryPosition;
		this.itemPosition = itemPosition;
	}
}
