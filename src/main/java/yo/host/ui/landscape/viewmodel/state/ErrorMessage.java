/*
 * Holds an error text and how long its toast stays.
 */
package yo.host.ui.landscape.viewmodel.state;

public class ErrorMessage {
	public String text;
	/**
	 * Toast duration: Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public int duration;

	public ErrorMessage(String text, int duration) {
		this.text = text;
		this.duration = duration;
	}
}
