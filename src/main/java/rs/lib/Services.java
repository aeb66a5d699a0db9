package rs.lib;

/**
 * Process-wide services; Engine.analytics is the same object.
 */
public class Services {
	/**
	 * Created when the class loads, so get() never returns null.
	 */
	private static final Services ourInstance = new Services();

	public final Analytics analytics = new Analytics();

	public static Services get() {
		return ourInstance;
	}
}
