package fr.allano.remote.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.tv.support.remote.core.Device;

import fr.allano.remote.R;
import fr.allano.remote.view.AvenirNextButton;
import fr.allano.remote.view.AvenirNextEditText;
import fr.allano.remote.view.AvenirNextItalicTextView;

/**
 * PIN number entering
 */
public class PairingFragment extends Fragment {

    /**
     * The host activity must implement this. Otherwise listener stays null, and cancel, pause and
     * submit will throw.
     */
    public interface PairingListener {
        void onSecretEntered(String pin);
        void onPairingCancelled();
    }

    private static final String logTag = "PairingFragment";

    private AvenirNextEditText pinInput;
    private AvenirNextButton cancelButton;
    private AvenirNextButton okButton;
    private AvenirNextItalicTextView deviceNameText;
    private View rootView;

    private Device device;
    private boolean pinSubmitted;

    private PairingListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingListener) {
            listener = (PairingListener) context;
            // The keyboard is shown only when the host is a listener.
            showKeyboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pairing, container, false);

        pinInput = rootView.findViewById(R.id.pairing_pin);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // Forces upper case, for example "a1b2" becomes "A1B2". setText fires this watcher
            // again, but the second pass is already upper case, so it does not loop. setText puts
            // the cursor at the start, so it is put back where it was for the next character.
            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (!s.equals(s.toUpperCase())) {
                    s = s.toUpperCase();
                    int cursor = pinInput.getSelectionEnd();
                    pinInput.setText(s);
                    pinInput.setSelection(cursor);
                }
            }
        });
        pinInput.setOnEditorActionListener(this::onEditorAction);
        deviceNameText = rootView.findViewById(R.id.pairing_device);

        cancelButton = rootView.findViewById(R.id.pairing_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);
        okButton = rootView.findViewById(R.id.pairing_ok);
        okButton.setOnClickListener(this::onOkClick);

        // setDevice must be called before the view is created; a later call does not update the
        // label.
        if (device != null) {
            deviceNameText.setText(device.getDeviceInfo().getName());
        }

        return rootView;
    }

    /**
     * Submit PIN to pair
     * @param textView pin input
     * @param id editor action id
     * @param keyEvent keyboard event
     * @return true when the action is handled
     */
    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Only Done submits. Returning false lets other actions get their default handling.
        if (id == EditorInfo.IME_ACTION_DONE) {
            submitPin();
            return true;
        }
        return false;
    }

    /**
     * Cancel pairing, close dialog
     * @param view button
     */
    private void onCancelClick(View view) {
        hideKeyboard();
        listener.onPairingCancelled();
    }

    /**
     * Submit PIN to pair
     * @param view button
     */
    private void onOkClick(View view) {
        submitPin();
    }

    /**
     * Submit PIN to pair
     */
    private void submitPin() {
        // Exactly 4 characters are required; any other length is ignored without feedback.
        if (pinInput.getText() == null || pinInput.getText().length() != 4) {
            return;
        }
        // Set before notifying so onPause does not also report a cancel. The button and input are
        // disabled to block a second submit, and the flag is never reset.
        pinSubmitted = true;
        hideKeyboard();
        okButton.setEnabled(false);
        pinInput.setEnabled(false);
        listener.onSecretEntered(pinInput.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clear PIN input
        pinInput.setText(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen without submitting counts as a cancel.
        if (!pinSubmitted) {
            listener.onPairingCancelled();
        }
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard if it is open; a closed keyboard stays closed.
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        // Called from onAttach, so the activity is already attached here.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
