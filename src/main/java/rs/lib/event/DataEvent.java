/*
 * An Event that carries one payload of any type besides its type.
 */
package rs.lib.event;

public class DataEvent extends Event {
	public Object data;

	public DataEvent(String type, Object data) {
		super(type);
		this.data = data;
	}
}
