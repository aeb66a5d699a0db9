package yo.lib.model.location;

/**
 * What changed in a location: its transient state, or its server info.
 */
public class LocationDelta {
	/**
	 * Both flags start false; the code making a change sets the matching flag.
	 */
	public boolean transientLocation;
	public boolean server;
}
