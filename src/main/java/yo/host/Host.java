package yo.host;

import yo.host.model.HostModel;

/**
 * The app's host: its model. The Application creates the one instance.
 */
public class Host {
	private static Host ourInstance;

	public static Host getInstance() {
		return ourInstance;
	}

	public static Host geti() { return getInstance(); }

	private final HostModel myModel = new HostModel();

	public Host() {
		ourInstance = this;
	}

	public HostModel getModel() {
		return myModel;
	}
}
