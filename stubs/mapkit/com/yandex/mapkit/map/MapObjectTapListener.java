// Stand-in for Yandex MapKit: called when a placemark is tapped.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    boolean onMapObjectTap(PlacemarkMapObject mapObject, Point point);
}
