// Stand-in for com.amap.api.services.core.PoiItem (AMap search SDK; its server can't be had): one place found.
package com.amap.api.services.core;

public class PoiItem {

    private final String title;
    private final String typeDes;
    private final LatLonPoint latLonPoint;
    private final int distance;

    public PoiItem(String title, String typeDes, LatLonPoint latLonPoint, int distance) {
        this.title = title;
        this.typeDes = typeDes;
        this.latLonPoint = latLonPoint;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeDes() {
        return typeDes;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    /** Metres from the search centre, -1 without one. */
    public int getDistance() {
        return distance;
    }
}
