package rs.lib.display;

/**
 * An object shown on the stage.
 */
public class DisplayObject {
	/** radians */
	public float rotation;

	/**
	 * Stores the value as given, with no wrapping to a range.
	 */
	public void setRotation(float value) {
		rotation = value;
	}
}
