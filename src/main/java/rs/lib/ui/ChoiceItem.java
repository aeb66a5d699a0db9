package rs.lib.ui;

/**
 * One entry of a single-choice list.
 */
public class ChoiceItem {
	public String id;
	public String title;
	public String summary;
	public boolean checked;

	/**
	 * summary and checked start as null and false.
	 */
	public ChoiceItem(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
