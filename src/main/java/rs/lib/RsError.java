package rs.lib;

/**
 * An error with an id that callers branch on. Wrapping an RsError keeps its id; wrapping any other
 * exception takes the exception's class name as the id (e.g. "java.net.UnknownHostException").
 */
public class RsError extends Exception {
	private final String myId;

	public RsError(String id, String message) {
		super(message);
		myId = id;
	}

	public RsError(Exception e) {
		// The message is null when the wrapped exception has none.
		super(e.getMessage(), e);
		// The id is taken once, here, and never changes after construction.
		myId = e instanceof RsError ? ((RsError) e).getId() : e.getClass().getName();
	}

	public String getId() {
		return myId;
	}

	public String getCode() { return getId(); }

	@Override
	public String toString() {
		return "RsError(" + myId + "): " + getMessage();
	}
}
