/*
 * Declares the editing operations a remote input method can perform on a text field: committing
 * and composing text, moving the selection, deleting around the cursor, reading surrounding text,
 * and running editor actions.
 */
package fr.allano.remote.ime;

import android.content.Intent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.io.Serializable;

/**
 * Method names follow Android's InputConnection. It extends Serializable and adds sendKeyEvent,
 * startVoice, isVoiceActive and sendPrivateIntent.
 */
public interface ImeInputConnection extends Serializable {
  /**
   * Takes a key code and an action value rather than a full KeyEvent.
   */
  void sendKeyEvent(int keyCode, int action);
  /**
   * Lengths count code points, so a surrogate pair counts as one, unlike deleteSurroundingText,
   * which counts chars.
   */
  boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength);
  /**
   * Pairs with endBatchEdit, so that several edits arrive as one update.
   */
  boolean beginBatchEdit();
  boolean endBatchEdit();
  void startVoice();
  int getCursorCapsMode(int reqModes);
  ExtractedText getExtractedText(ExtractedTextRequest request, int flags);
  CharSequence getTextAfterCursor(int n, int flags);
  CharSequence getTextBeforeCursor(int n, int flags);
  boolean performEditorAction(int actionCode);
  boolean commitCompletion(CompletionInfo text);
  boolean commitText(CharSequence text, int newCursorPosition);
  boolean finishComposingText();
  boolean requestCursorUpdates(int cursorUpdateMode);
  CharSequence getSelectedText(int flags);
  boolean setComposingText(CharSequence text, int newCursorPosition);
  boolean setComposingRegion(int start, int end);
  boolean setSelection(int start, int end);
  boolean deleteSurroundingText(int beforeLength, int afterLength);
  boolean isVoiceActive();
  void sendPrivateIntent(Intent intent);
}
