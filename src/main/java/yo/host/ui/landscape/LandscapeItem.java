package yo.host.ui.landscape;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * A row in the landscape list. Equality and hashing are driven by the landscape id.
 */
public class LandscapeItem {

    /**
     * Nearby photo landscape
     */
    public boolean isNearby;

    /**
     * Recent landscape
     */
    public boolean isRecent;

    public boolean isChecked;

    public boolean isDemo;

    public boolean isHidden;

    public int priority = 1;

    public boolean isVisible = true;

    public boolean isPurchased;

    @Nullable
    public String title;

    @Nullable
    public String thumbnailUrl;

    @NonNull
    public String landscapeId;

    @NonNull
    public final String source;

    public boolean isNew;

    public boolean isAvailable = true;

    public boolean unlocked;

    public boolean isSelected;

    @Nullable
    public LandscapeInfo landscapeInfo;


    public LandscapeItem(String source, String landscapeId) {
        this.source = source;
        this.landscapeId = landscapeId;
    }

    @Override
    public int hashCode()
    {
        return this.landscapeId.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;

        if (!(obj instanceof LandscapeItem)) return false;

        // Quick rejection: items with different landscapeId hashes cannot be equal.
        if (hashCode() != obj.hashCode()) return false;

        LandscapeItem other = (LandscapeItem)obj;

        //noinspection SimplifiableIfStatement
        return landscapeId.equals(other.landscapeId);
    }

    @Override
    public String toString() {
        return super.toString() + String.format(": id=%s,unlocked=%b", landscapeId, unlocked);
    }
}
