/*
 * Plain data holder for one card of landscapes: a category id, an optional title, the card's items
 * and three display flags, all public and set directly by callers.
 */
package yo.host.ui.landscape;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class LandscapeCardData {
    @NonNull
    public String categoryId;
    @Nullable
    public String title;
    @NonNull
    public List<LandscapeItem> items = Collections.emptyList();
    public boolean isDownloaded;
    public boolean isExpanded;
    public boolean showEditButton;

    public LandscapeCardData(String categoryId, String title) {
        this.categoryId = categoryId;
        this.title = title;

    }
}
