// Stand-in for Yandex MapKit: a placemark keeps its point, look and tap listeners.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import java.util.ArrayList;
import java.util.List;

public final class PlacemarkMapObject {
    private final Point geometry;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private float opacity = 1f;
    private boolean draggable = true;
    private ImageProvider icon;

    PlacemarkMapObject(Point geometry) { this.geometry = geometry; }

    public Point getGeometry() { return geometry; }

    public float getOpacity() { return opacity; }

    public void setOpacity(float opacity) { this.opacity = opacity; }

    public boolean isDraggable() { return draggable; }

    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public ImageProvider getIcon() { return icon; }

    public void setIcon(ImageProvider icon) { this.icon = icon; }

    /**
     * This stub only stores tap listeners and has nothing that calls them, whereas MapKit calls
     * them when the placemark is tapped.
     */
    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }
}
