/*
 * Holds one process-wide flag that blocks network access; setLocked dispatches onChange with a
 * null event only when the value actually changes, and does so after leaving the lock so listeners
 * run without holding it.
 */
package rs.lib.net;

import android.support.annotation.MainThread;

import rs.lib.event.EventDispatcher;

@MainThread
public class InternetAccess {
	
	public static EventDispatcher onChange = new EventDispatcher();
	
	private static Object lock = new Object();
	private static boolean locked = false;
	
	public static void setLocked(boolean v) {
		synchronized (lock) {
			if (locked == v) return;
			locked = v; 
		}
		onChange.dispatch(null);
	}
	
	public static boolean isLocked() {
		synchronized (lock) {
			return locked;
		}
	}

}
