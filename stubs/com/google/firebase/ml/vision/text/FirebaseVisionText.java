// Stand-in for Firebase ML Vision's FirebaseVisionText (firebase-ml-vision is not served): the
// recognised blocks, their lines and the lines' elements (words), each with its box.
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no getText() for the whole recognised string, unlike Firebase's FirebaseVisionText, and its
 * blocks, lines and elements lack confidence, languages and corner points.
 */
public class FirebaseVisionText {

    private final List<TextBlock> textBlocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    static class Text {
        private final String text;
        private final Rect boundingBox;

        Text(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }

    public static class TextBlock extends Text {
        private final List<Line> lines = new ArrayList<>();

        TextBlock(String text, Rect boundingBox) {
            super(text, boundingBox);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends Text {
        private final List<Element> elements = new ArrayList<>();

        Line(String text, Rect boundingBox) {
            super(text, boundingBox);
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element extends Text {
        Element(String text, Rect boundingBox) {
            super(text, boundingBox);
        }
    }
}
