package fr.allano.remote.helper;

import android.graphics.Paint;

public class TextLayout {
  final static Paint paint = new Paint();

  // Returns the words that fit in widthMax and the width left on that line,
  // or the whole text and Float.MIN_VALUE when it fits entirely.
  public static Object[] splitToFit(String text, Paint paint, float widthOfSpace, float widthMax) {
    StringBuilder line = new StringBuilder();
    float remainingWidth = widthMax;
    String[] words = text.split("\\s");
    for (String word : words) {
      float wordWidth = paint.measureText(word);
      remainingWidth -= wordWidth;
      if (remainingWidth <= 0) {
        // The width left is given back with the last trailing space included, as it was before
        // this word.
        return new Object[] { line.toString(), remainingWidth + wordWidth + widthOfSpace };
      }
      line.append(word).append(" ");
      remainingWidth -= widthOfSpace;
    }
    if (paint.measureText(text) <= widthMax) {
      return new Object[] { text, Float.MIN_VALUE };
    }
    return new Object[] { line.toString(), remainingWidth };
  }
}
