/*
 * Plain holder of a dialog's permission, message, request code and visibility.
 */
package yo.host.ui.landscape.viewmodel.state;

public class DialogRequest {
	public String permission;
	public String message;
	public int requestCode;
	public boolean visible;
}
