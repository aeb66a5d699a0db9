// Stand-in for Play services maps' SupportMapFragment: an empty view whose size the map projects on.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                map.setSize(w, h);
            }
        };
    }

    /**
     * Delivers the map on the main thread, after the current message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread works here; the real one needs the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
