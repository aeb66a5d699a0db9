package yo.host.ui.landscape.viewmodel.state;

public class ErrorMessage {
	public String text;
	/**
	 * Toast duration: 0 short, 1 long.
	 */
	public int duration;

	public ErrorMessage(String text, int duration) {
		this.text = text;
		this.duration = duration;
	}
}
