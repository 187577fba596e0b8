package fr.allano.remote.ime;

import android.content.Intent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.io.Serializable;

/**
 * Method names follow Android's InputConnection. It extends Serializable and adds commitEmptyText
 * and sendPrivateIntent. deleteSurroundingText returns nothing, unlike its code-point variant.
 */
public interface ImeInputConnection extends Serializable {
  void deleteSurroundingText(int leftLength, int rightLength);
  boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength);
  boolean beginBatchEdit();
  boolean endBatchEdit();
  void finishComposingText();
  int getCursorCapsMode(int reqModes);
  ExtractedText getExtractedText(ExtractedTextRequest request, int flags);
  CharSequence getTextAfterCursor(int n, int flags);
  CharSequence getTextBeforeCursor(int n, int flags);
  boolean clearMetaKeyStates(int states);
  boolean commitCompletion(CompletionInfo text);
  boolean commitText(CharSequence text, int newCursorPosition);
  boolean commitEmptyText();
  boolean performEditorAction(int actionCode);
  CharSequence getSelectedText(int flags);
  boolean setComposingText(CharSequence text, int newCursorPosition);
  boolean setComposingRegion(int start, int end);
  boolean setSelection(int start, int end);
  boolean isSelectionActive();
  void sendPrivateIntent(Intent intent);
}
