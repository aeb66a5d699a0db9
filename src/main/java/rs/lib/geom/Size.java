/*
 * Mutable width and height; callers may change both fields directly.
 */
package rs.lib.geom;

public class Size {
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
