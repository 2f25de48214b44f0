package translate;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one recognition: the recognized rows, the bounds of the amount in each row and
 * the recognized picture, or the failure. RecognizeTask writes it and CaptureActivity reads it.
 */
public class OcrResult {

  private Bitmap bitmap;
  private String text;
  // two entries per text row: the x bounds of the amount, or -1, -1
  private ArrayList<Integer> priceBounds;
  private boolean failed;
  private String errorMessage;
  /**
   * Final and handed out as they are by the getters, so whatever is added through a getter is kept
   * here; never null.
   */
  private final List<Rect> boxes = new ArrayList<>();
  private final List<Rect> words = new ArrayList<>();
  private final List<Rect> lines = new ArrayList<>();
  private final List<Rect> paragraphs = new ArrayList<>();
  private final List<Rect> symbols = new ArrayList<>();
  private final List<Rect> blocks = new ArrayList<>();
  /**
   * Starts as an empty array, not null, and nothing here replaces it.
   */
  private int[] confidences = new int[0];
  private int textOrientation;
  private long displayTime;

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getImage() {
    return bitmap;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setPriceBounds(ArrayList<Integer> priceBounds) {
    this.priceBounds = priceBounds;
  }

  public ArrayList<Integer> getPriceBounds() {
    return priceBounds;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  /**
   * True only after setFailed(true); the error message is set separately and may still be null.
   */
  public boolean hasError() {
    return failed;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public List<Rect> getBoxes() {
    return boxes;
  }

  public List<Rect> getWords() {
    return words;
  }

  public List<Rect> getLines() {
    return lines;
  }

  public List<Rect> getParagraphs() {
    return paragraphs;
  }

  public List<Rect> getSymbols() {
    return symbols;
  }

  public List<Rect> getBlocks() {
    return blocks;
  }

  public int[] getConfidences() {
    return confidences;
  }

  public int getTextOrientation() {
    return textOrientation;
  }

  /** Notes when the result was put on screen. */
  public void markDisplayed() {
    // Wall-clock time in milliseconds since the epoch.
    displayTime = System.currentTimeMillis();
  }
}
