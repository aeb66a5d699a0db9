/*
 * A dialog's visibility, message and choices; both constructors leave checkedItem at 0.
 */
package yo.host.ui.landscape.viewmodel.state;

public class DialogState {
	public boolean visible;
	public String message;
	public CharSequence[] items;
	public int checkedItem;

	public DialogState() {
	}

	public DialogState(boolean visible) {
		this.visible = visible;
	}
}
