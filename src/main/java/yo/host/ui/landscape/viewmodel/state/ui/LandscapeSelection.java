/*
 * Holds a chosen landscape id with a title and message.
 */
package yo.host.ui.landscape.viewmodel.state.ui;

public class LandscapeSelection {
	public String landscapeId;
	public String title;
	public String message;
}
