package yo.lib.stage.landscape;

/**
 * What this device keeps about a landscape: its "new" mark and when it was last unlocked (0 for never).
 */
public class LocalLandscapeInfo {
	/**
	 * Until set, an info is not new and has an unlock time of 0, i.e. never.
	 */
	private boolean myIsNew;
	private long myUnlockTimestamp;

	/**
	 * The landscape's id is the key the collection keeps this info under; nothing here reads it.
	 */
	public LocalLandscapeInfo(String landscapeId) {
	}

	public boolean isNew() {
		return myIsNew;
	}

	public void setNew(boolean value) {
		myIsNew = value;
	}

	public long getUnlockTimestamp() {
		return myUnlockTimestamp;
	}

	public void setUnlockTimestamp(long value) {
		myUnlockTimestamp = value;
	}
}
