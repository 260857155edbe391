// Stand-in for ML Kit text recognition: the text read from an image.
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    public Text(String text) { this.text = text; }

    public String getText() { return text; }
}
