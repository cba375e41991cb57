// Stand-in for Google Maps (play-services-maps); the README names it.
package com.google.android.gms.maps.model;

/** An icon for a marker: the drawable resource it is drawn from. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
