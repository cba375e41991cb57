// Stand-in for Google Maps (play-services-maps); the README names it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
