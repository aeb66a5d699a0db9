/*
 * Loads a remote image into an ImageView through Picasso, resized to fit the view, with a
 * placeholder shown until it arrives, and logs success or failure. When Debug.enabled is set,
 * Picasso's source indicators are turned on.
 */
package yo.host.ui;

import android.content.Context;
import android.support.annotation.MainThread;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rs.lib.Debug;

public class ImageLoader {

    @MainThread
    public static void loadImage(Context context, String url, int placeholderRes, ImageView imageView) {

        Picasso picasso = Picasso.with(context);
        if (Debug.enabled) picasso.setIndicatorsEnabled(true);

        picasso
            .load(url)
            .fit()
            .placeholder(placeholderRes)
            .into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Debug.log("loadWithPicasso(), onSuccess()");
                }

                @Override
                public void onError() {
                    Debug.error("loadWithPicasso(), image loading, onError()");
                }
            });
    }

}
