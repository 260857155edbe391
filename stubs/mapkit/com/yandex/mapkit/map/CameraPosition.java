// Stand-in for Yandex MapKit: where the map camera looks.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public final class CameraPosition {
    private final Point target;

    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        this.target = target;
    }

    public Point getTarget() { return target; }
}
