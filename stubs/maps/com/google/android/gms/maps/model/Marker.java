// Stand-in for the map API's marker (see MapFragment): what GoogleMap.addMarker returns.
package com.google.android.gms.maps.model;

/**
 * Empty, unlike Google's Marker, which can move or remove the drawn marker.
 */
public final class Marker {
}
