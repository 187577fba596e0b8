/*
 * Lets the phone's soft keyboard drive a text field on the TV while keeping a local copy. The TV's
 * EditorInfo is copied into what the keyboard sees, and the input connection given to the keyboard
 * is wrapped so that each edit goes to the interceptor before the local EditText applies it. Text
 * queries ask the interceptor first and fall back to the local text when it returns null. The
 * interceptor and editor info take effect at the next showKeyboard, whose restartInput makes the
 * system build a new connection with them.
 */
package fr.allano.remote.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The phone-side editor of the keyboard overlay. The phone's keyboard types into it as into any
 * EditText, so its own text (and the fragments' watcher and hint) follow; every call of the input
 * connection is also handed to the interceptor, which forwards it to the TV's editor. The editor
 * info given by the TV shapes the phone's keyboard (input type, action, hint).
 */
public class ImeInterceptView extends AppCompatEditText {

    /**
     * Receives every call the phone's keyboard makes on this view's input connection.
     */
    public interface ImeInterceptor extends InputConnection {
    }

    /**
     * Null until set; with no interceptor the keyboard gets the plain EditText connection and
     * nothing is forwarded.
     */
    private ImeInterceptor interceptor;
    /**
     * Holds the fields copied from the TV's editor; while null, the EditText's own settings stay.
     */
    private EditorInfo editorInfo;

    public ImeInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(ImeInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setEditorInfo(EditorInfo editorInfo) {
        this.editorInfo = editorInfo;
    }

    /**
     * Focus comes first so this view is the one being served; restartInput then rebuilds the
     * connection through onCreateInputConnection with the current editor info and interceptor, and
     * only after that is the keyboard shown.
     */
    public void showKeyboard() {
        requestFocus();
        InputMethodManager imm = getInputMethodManager();
        imm.restartInput(this);
        imm.showSoftInput(this, 0);
    }

    public void hideKeyboard() {
        getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Puts the TV's completion suggestions in the phone keyboard's strip; picking one comes back
     * as commitCompletion below.
     */
    public void setCompletions(CompletionInfo[] completions) {
        getInputMethodManager().displayCompletions(this, completions);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super runs first so the EditText fills outAttrs with its defaults; the TV's values then
        // overwrite the fields that shape the keyboard, such as a number pad or a Search action
        // key.
        InputConnection local = super.onCreateInputConnection(outAttrs);
        if (editorInfo != null) {
            outAttrs.inputType = editorInfo.inputType;
            outAttrs.imeOptions = editorInfo.imeOptions;
            outAttrs.actionId = editorInfo.actionId;
            outAttrs.actionLabel = editorInfo.actionLabel;
            outAttrs.hintText = editorInfo.hintText;
            outAttrs.privateImeOptions = editorInfo.privateImeOptions;
        }
        // No wrapper is built unless both parts exist: a null local connection means the EditText
        // offers none, and with a null interceptor every forwarded call would throw.
        if (local == null || interceptor == null) {
            return local;
        }
        return new InterceptingConnection(local);
    }

    /**
     * Hands each edit to the interceptor, then lets this view's own connection apply it. Queries
     * are answered by the interceptor (the TV's editor) when it knows, else from the local text.
     */
    private class InterceptingConnection extends InputConnectionWrapper {

        InterceptingConnection(InputConnection target) {
            // Passing true lets the wrapped target be replaced later with setTarget.
            super(target, true);
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            // A null from the interceptor means the TV text is not known, so the local copy
            // answers; for example, with n of 5 and a null from the TV, up to five local
            // characters before the cursor are returned.
            CharSequence text = interceptor.getTextBeforeCursor(n, flags);
            return text != null ? text : super.getTextBeforeCursor(n, flags);
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            CharSequence text = interceptor.getTextAfterCursor(n, flags);
            return text != null ? text : super.getTextAfterCursor(n, flags);
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            CharSequence text = interceptor.getSelectedText(flags);
            return text != null ? text : super.getSelectedText(flags);
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            // There is no local fallback here: the caps mode comes only from the interceptor, so
            // the keyboard's auto-capitalisation follows the TV's text.
            return interceptor.getCursorCapsMode(reqModes);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            ExtractedText text = interceptor.getExtractedText(request, flags);
            return text != null ? text : super.getExtractedText(request, flags);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Every edit from here on follows the same pattern: the interceptor is told first and
            // its return value is ignored, then the local connection applies the same edit, and
            // its result is what the keyboard sees.
            interceptor.deleteSurroundingText(beforeLength, afterLength);
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            interceptor.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
            return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            interceptor.setComposingText(text, newCursorPosition);
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            interceptor.setComposingRegion(start, end);
            return super.setComposingRegion(start, end);
        }

        @Override
        public boolean finishComposingText() {
            interceptor.finishComposingText();
            return super.finishComposingText();
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            interceptor.commitText(text, newCursorPosition);
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            interceptor.commitCompletion(text);
            return super.commitCompletion(text);
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            interceptor.commitCorrection(correctionInfo);
            return super.commitCorrection(correctionInfo);
        }

        @Override
        public boolean setSelection(int start, int end) {
            interceptor.setSelection(start, end);
            return super.setSelection(start, end);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            interceptor.performEditorAction(editorAction);
            return super.performEditorAction(editorAction);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            interceptor.performContextMenuAction(id);
            return super.performContextMenuAction(id);
        }

        @Override
        public boolean beginBatchEdit() {
            // Batch markers are forwarded too, so the interceptor sees the same begin and end
            // pairing around grouped edits as the local editor.
            interceptor.beginBatchEdit();
            return super.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            interceptor.endBatchEdit();
            return super.endBatchEdit();
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Key events such as Delete or Enter reach the TV through the interceptor and also act
            // on the local text.
            interceptor.sendKeyEvent(event);
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            interceptor.clearMetaKeyStates(states);
            return super.clearMetaKeyStates(states);
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            interceptor.reportFullscreenMode(enabled);
            return super.reportFullscreenMode(enabled);
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            interceptor.performPrivateCommand(action, data);
            return super.performPrivateCommand(action, data);
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            interceptor.requestCursorUpdates(cursorUpdateMode);
            return super.requestCursorUpdates(cursorUpdateMode);
        }

        @Override
        public void closeConnection() {
            interceptor.closeConnection();
            super.closeConnection();
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            interceptor.commitContent(inputContentInfo, flags, opts);
            return super.commitContent(inputContentInfo, flags, opts);
        }
    }
}
