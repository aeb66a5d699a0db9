package yo.lib.stage.landscape;

/**
 * What a landscape tells of itself; a landscape file carries it as its manifest.json.
 */
public class LandscapeManifest {
	private final String myName;

	public LandscapeManifest(String name) {
		// readManifest and write keep only this name, as manifest.json's "name".
		myName = name;
	}

	public String getName() {
		return myName;
	}
}
