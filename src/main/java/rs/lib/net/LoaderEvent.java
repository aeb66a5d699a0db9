/*
 * Event naming a loader notification type and carrying either byte progress (loaded and total) or
 * an RsError; fields the chosen constructor does not set stay null or zero.
 */
package rs.lib.net;

import rs.lib.RsError;
import rs.lib.event.Event;

public class LoaderEvent extends Event {

	public LoaderEvent(String type) {
		super(type);
	}
	
	public LoaderEvent(String type, int loaded, int total) {
		super(type);
		this.loaded = loaded;
		this.total = total;
	}
	
	public LoaderEvent(String type, RsError error) {
		super(type);
		this.error = error;
	}
	
	public RsError getError() {
		return error;
	}
	
	public int getTotal() {
		return total;
	}
	
	public int getLoaded() {
		return loaded;
	}
	
	
	private RsError error;
	private int loaded;
	private int total;
}
