/*
 * Bundles one recognition result for drawing over the camera preview: the recognized text, the
 * rectangles of its boxes, words, lines, paragraphs, symbols and blocks, plus the confidences and
 * the orientation. The constructor keeps the given lists and array by reference, so later changes
 * by the caller show through. Only the word rectangles are read back.
 */
package translate;

import android.graphics.Rect;

import java.util.List;

/** A recognition result drawn over the camera preview: the text and the boxes of its parts. */
public class ResultOverlay {

  private final String text;
  private final List<Rect> boxes;
  private final List<Rect> words;
  private final List<Rect> lines;
  private final List<Rect> paragraphs;
  private final List<Rect> symbols;
  private final List<Rect> blocks;
  private final int[] confidences;
  private final int textOrientation;

  public ResultOverlay(String text, List<Rect> boxes, List<Rect> words, List<Rect> lines,
      List<Rect> paragraphs, List<Rect> symbols, List<Rect> blocks, int[] confidences,
      int textOrientation) {
    this.text = text;
    this.boxes = boxes;
    this.words = words;
    this.lines = lines;
    this.paragraphs = paragraphs;
    this.symbols = symbols;
    this.blocks = blocks;
    this.confidences = confidences;
    this.textOrientation = textOrientation;
  }

  public List<Rect> getWords() {
    return words;
  }
}
