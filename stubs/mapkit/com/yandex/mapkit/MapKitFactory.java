// Stand-in for Yandex MapKit (not served here; a map renderer): nothing to start, and it draws
// nothing.
package com.yandex.mapkit;

public final class MapKitFactory {
    private static final MapKitFactory INSTANCE = new MapKitFactory();

    public static void setApiKey(String key) { }

    public static MapKitFactory getInstance() { return INSTANCE; }

    public void onStart() { }

    public void onStop() { }
}
