// Stand-in for Yandex MapKit: how a camera move is animated (nothing animates here).
package com.yandex.mapkit;

public final class Animation {
    public enum Type { SMOOTH, LINEAR }

    public Animation(Type type, float duration) { }
}
