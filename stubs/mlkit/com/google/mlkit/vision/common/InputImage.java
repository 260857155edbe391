// Stand-in for ML Kit: an image handed to a recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(); }
}
