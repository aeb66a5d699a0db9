/*
 * Keeps one process-wide Picasso instance behind a static holder. getInstance returns null until
 * init runs, and each later init call replaces the held instance.
 */
package yo.host.ui.landscape.thumb;

import com.squareup.picasso.Picasso;

public class PicassoHolder {

    private static PicassoHolder instance;
    private final Picasso picasso;

    private PicassoHolder(Picasso picasso) {
        this.picasso = picasso;
    }

    public static PicassoHolder getInstance() {
        return instance;
    }

    public static void init(Picasso picasso) {
        instance = new PicassoHolder(picasso);
    }

    public Picasso getPicasso() {
        return picasso;
    }
}
