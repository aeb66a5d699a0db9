/*
 * Returns the calling thread's controller by calling ThreadUtil.getCurrentController.
 */
package rs.lib.thread;

public class ThreadControllerFactory {
	public static ThreadController create() { return ThreadUtil.getCurrentController(); }
}
