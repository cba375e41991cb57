// Stand-in for Google Maps (play-services-maps); the README names it.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

/**
 * A marker on the stand-in map. It is shown as a clickable image (its icon, described by its
 * title) on the map's view; the map tells it where it stands and what a click or a removal does.
 */
public final class Marker {

    /** What the map does for its markers. */
    public interface Host {
        void place(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void remove(Marker marker);
    }

    private final Host host;
    private final ImageView view;
    private LatLng position;
    private String title;

    public Marker(Host host, MarkerOptions options, ImageView view) {
        this.host = host;
        this.view = view;
        this.position = options.position;
        if (options.icon != null) view.setImageResource(options.icon.resourceId);
        setTitle(options.title);
    }

    public ImageView getView() {
        return view;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.place(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.setContentDescription(title);
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.remove(this);
    }
}
