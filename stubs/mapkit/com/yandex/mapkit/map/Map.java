// Stand-in for Yandex MapKit: keeps the camera position it was moved to and its map objects.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;

public final class Map {
    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private CameraPosition cameraPosition;

    public void move(CameraPosition position, Animation animation, Object cameraCallback) {
        cameraPosition = position;
    }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public MapObjectCollection getMapObjects() { return mapObjects; }
}
