// Stand-in for ML Kit text recognition (the served one needs a native library the host lacks).
package com.google.mlkit.vision.text;

public final class TextRecognition {
    public static TextRecognizer getClient() { return new TextRecognizer(); }
}
