// Stand-in for Yandex MapKit: the map's view, an empty area holding one Map.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.yandex.mapkit.map.Map;

public class MapView extends FrameLayout {
    private final Map map = new Map();

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Map getMap() { return map; }

    public void onStart() { }

    public void onStop() { }
}
