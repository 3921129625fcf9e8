// Stand-in for Google's map (see MapFragment): it keeps the markers it is given and draws none.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    /**
     * Returns a new Marker not tied to the options; Google's map draws the marker.
     */
    public final Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker();
    }

    /** the markers added so far, in order */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
