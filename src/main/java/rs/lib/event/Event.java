/*
 * Base event: listeners tell events apart only by the type string.
 */
package rs.lib.event;

public class Event {
	public String type;

	public Event(String type) {
		this.type = type;
	}
}
