// Stand-in for Yandex MapKit (not served here; a map renderer): keeps the API key and whether the
// map is started, and draws nothing.
package com.yandex.mapkit;

public final class MapKitFactory {
    private static final MapKitFactory INSTANCE = new MapKitFactory();
    private static String apiKey;
    private boolean started;

    public static void setApiKey(String key) { apiKey = key; }

    public static String getApiKey() { return apiKey; }

    public static MapKitFactory getInstance() { return INSTANCE; }

    public void onStart() { started = true; }

    public void onStop() { started = false; }

    public boolean isStarted() { return started; }
}
