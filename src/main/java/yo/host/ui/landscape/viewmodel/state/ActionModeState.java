/*
 * The constructor sets only active; the three enabled flags start false.
 */
package yo.host.ui.landscape.viewmodel.state;

public class ActionModeState {
	public boolean active;
	public boolean editEnabled;
	public boolean shareEnabled;
	public boolean infoEnabled;

	public ActionModeState(boolean active) {
		this.active = active;
	}
}
