/*
 * Drives a remote-control screen. It inflates the dpad, gamepad and button layout, then turns
 * button touches, dpad gestures and gamepad keys into key events sent over the ImeInputConnection
 * given to setInputConnection. Every send is skipped while that connection is null. When showIme
 * is called, it lays a text-entry view over the activity's content parent and forwards that view's
 * input-method calls to the same connection; hideIme, the back key, the menu toggle or detaching
 * removes the overlay again. The play/pause alternation survives recreation through the saved
 * instance state, and voice input is toggled through the connection and the speech orb view.
 */
package fr.allano.remote.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputContentInfo;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.view.AvenirNextTextView;
import fr.allano.remote.view.DpadView;
import fr.allano.remote.view.GamepadView;
import fr.allano.remote.view.ImeInterceptView;
import fr.allano.remote.view.SpeechOrbView;

public class RemoteControlFragment extends Fragment implements View.OnClickListener {
    /**
     * Used only for the warning logged by deleteSurroundingTextInCodePoints.
     */
    private static final String LOG_TAG = "RemoteControlFragment";

    private DpadView dpadView;
    private RelativeLayout dpadLayout;
    private ViewGroup navContainer;
    private ViewGroup navContainerMain;
    private ViewGroup buttonLayout;
    private ViewGroup gamepadLayout;
    private GamepadView gamepadView;
    private ImageButton upButton;
    private ImageButton downButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton okButton;
    private SpeechOrbView speechOrbView;
    private ImeInterceptView imeIntercept;
    private AvenirNextTextView hintView;
    private ClipboardManager clipboardManager;
    private View imeContainer;
    /**
     * Set by showIme just before setInputActive(true) reads it, and set back to null whenever
     * input is deactivated, so a later toggleIme opens the overlay without a hint.
     */
    private EditorInfo editorInfo;
    /**
     * Length of the intercept text at the last afterTextChanged call. The hint is animated only
     * when the length crosses between zero and non-zero. It is reset to 0 each time a new overlay
     * is built.
     */
    private int textLength;
    /**
     * Whether the keyboard overlay is meant to be showing; toggleIme flips it and
     * handleBackPressed uses it to decide whether to consume back.
     */
    private boolean inputActive = false;
    /**
     * Keycode the next play/pause touch will send. It starts at PLAY and flips between PLAY and
     * PAUSE on each touch-up.
     */
    private int playPauseKeycode = KeyEvent.KEYCODE_MEDIA_PLAY;
    /**
     * Stays null until setInputConnection is called; every sending path checks it first and
     * silently does nothing without it.
     */
    private ImeInputConnection remoteControl = null;

    /**
     * Attached by bindKeyListeners to every listed button, but onMicClick reacts only to the mic
     * id and ignores the rest.
     */
    private View.OnClickListener clickListener = v -> onMicClick(v);

    private void onMicClick(View v) {
        switch (v.getId()) {
            case R.id.mic_btn:
                // From Marshmallow on, the microphone permission is checked at runtime; if it is
                // missing, it is requested with code 9999 and voice input does not start on this
                // tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9999);
                } else {
                    toggleVoiceInput();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Applies the colour to the hint view at once, so the colour switch happens when the animation
     * starts rather than being part of the animated properties.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setHintTextColor(ViewPropertyAnimator animator, AvenirNextTextView view, int color) {
        view.setTextColor(color);
    }

    /**
     * Builds the overlay lazily and caches it in imeIntercept until setInputActive(false) clears
     * it, so each activation after a deactivation inflates a fresh one. It returns null when the
     * fragment has no activity. The layout is inflated against the decor view's content_parent to
     * get its layout params, but it is attached only at the end.
     */
    private ImeInterceptView getImeIntercept() {
        if (imeIntercept == null && getActivity() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup parent = getActivity().getWindow().getDecorView().findViewById(R.id.content_parent);

            imeContainer = inflater.inflate(R.layout.ime_intercept, parent, false);
            // A tap on the container around the field closes the overlay through hideIme.
            imeContainer.setOnClickListener(v -> onImeInterceptClick(v));
            imeIntercept = imeContainer.findViewById(R.id.ime_intercept);
            // The interceptor is what routes the field's input-method calls into remoteControl.
            imeIntercept.setInterceptor(imeInterceptor);

            final Resources res = getResources();
            final int hintSize = res.getDimensionPixelSize(R.dimen.ime_editor_hint_text_size);
            final int textSize = res.getDimensionPixelSize(R.dimen.ime_editor_text_size);
            final int textVerticalMargin = res.getDimensionPixelSize(R.dimen.ime_editor_text_vertical_margin);
            final int duration = res.getInteger(android.R.integer.config_shortAnimTime);

            // The hint starts as a placeholder, one text line lower and drawn at text size. For
            // example, with a text size of 48 px, a margin of 8 px and a hint size of 32 px, it
            // sits 56 px down and is scaled by 48/32 = 1.5.
            final int hintTranslationY = textSize + textVerticalMargin;
            final float hintScale = (float) textSize / hintSize;

            final int hintTextColorUnfocused = res.getColor(R.color.ime_editor_hint_text_color_unfocused);
            final int hintTextColor = res.getColor(R.color.ime_editor_hint_text_color);

            // This is null below Lollipop, and the animators then keep their default interpolator.
            final Interpolator interpolator = createFastOutInterpolator();

            hintView = imeContainer.findViewById(R.id.hint);
            // With the pivot at the top-left corner, scaling keeps the hint anchored to the left
            // edge instead of growing around its centre.
            hintView.setPivotX(0);
            hintView.setPivotY(0);
            hintView.setAlpha(0.5f);
            hintView.setScaleX(hintScale);
            hintView.setScaleY(hintScale);
            hintView.setTranslationY(hintTranslationY);

            textLength = 0;
            imeIntercept.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Only the transitions matter. If the text becomes empty after having content,
                    // the hint returns to its large, half-transparent placeholder state. If the
                    // first character arrives after empty text, the hint moves up to label size,
                    // fully opaque. Going from 3 to 4 characters starts no animation.
                    if (s.length() == 0 && textLength != 0) {
                        // if there's no text, and last not... show hint
                        hintView.clearAnimation();
                        ViewPropertyAnimator animator = hintView.animate()
                                .translationY(hintTranslationY)
                                .scaleX(hintScale)
                                .scaleY(hintScale)
                                .alpha(0.5f)
                                .setDuration(duration);
                        if (interpolator != null) {
                            animator.setInterpolator(interpolator);
                        }
                        setHintTextColor(animator, hintView, hintTextColorUnfocused);
                    } else if (s.length() != 0 && textLength == 0) {
                        // if there is text, and last did not... hide hint
                        hintView.clearAnimation();
                        ViewPropertyAnimator animator = hintView.animate()
                                .translationY(0)
                                .scaleX(1)
                                .scaleY(1)
                                .alpha(1)
                                .setDuration(duration);
                        if (interpolator != null) {
                            animator.setInterpolator(interpolator);
                        }
                        setHintTextColor(animator, hintView, hintTextColor);
                    }
                    // Recorded after either branch, so the next change is compared against this
                    // one.
                    textLength = s.length();
                }
            });

            // If content_parent is not found, parent is null and addView throws. The exception is
            // reported to Crashlytics, and the view is still returned even though it is not on
            // screen.
            try {
                parent.addView(imeContainer);
            } catch (NullPointerException npex) {
                Crashlytics.logException(npex);
            }
        }

        return imeIntercept;
    }

    /**
     * Ignores which view was clicked and simply closes the overlay.
     */
    private void onImeInterceptClick(View v) {
        hideIme();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Interpolator createFastOutInterpolator() {
        // The fast_out_linear_in interpolator resource exists only from Lollipop; on earlier
        // versions the caller gets null and skips setting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.fast_out_linear_in);
        }

        return null;
    }

    /**
     * Allows user to press the play-pause key repeatedly to cycle between KEYCODE_MEDIA_PLAY and
     * KEYCODE_MEDIA_PAUSE requests.
     *
     * @param action the action of the touch event
     * @return keycode
     */
    private int cyclePlayPauseKeycode(int action) {
        // Returns the value held before any flip, and flips only on ACTION_UP, so the down and up
        // of one touch carry the same code. Starting at PLAY: down sends PLAY, up sends PLAY and
        // stores PAUSE, and the next touch sends PAUSE twice. MOVE events return the current code
        // without flipping.
        int keycode = playPauseKeycode;

        if (MotionEvent.ACTION_UP == action) {
            if (keycode != KeyEvent.KEYCODE_MEDIA_PLAY) {
                playPauseKeycode = KeyEvent.KEYCODE_MEDIA_PLAY;
            } else {
                playPauseKeycode = KeyEvent.KEYCODE_MEDIA_PAUSE;
            }
        }

        return keycode;
    }

    /**
     * When activating, it ensures the overlay exists, hands it the current editorInfo, shows the
     * keyboard, and then sets the hint from editorInfo. When deactivating, it hides the keyboard,
     * clears the editor info, makes the overlay transparent at once and detaches it after the
     * short animation time. Clearing imeIntercept means the next activation builds a new overlay.
     */
    private void setInputActive(boolean active) {
        inputActive = active;
        if (inputActive) {
            imeIntercept = getImeIntercept();
            if (imeIntercept != null) {
                imeIntercept.setEditorInfo(editorInfo);
                imeIntercept.showKeyboard();
            }

            // This happens when the overlay is opened from the menu toggle rather than through
            // showIme. The hint is emptied and hidden.
            if (editorInfo == null) {
                if (hintView != null) {
                    hintView.setText("");
                    hintView.setVisibility(View.GONE);
                }
                return;
            }

            if (hintView != null) {
                hintView.setText(editorInfo.hintText);
            }

            // A null or empty hintText hides the hint view, so it takes up no space above the
            // field.
            if (!TextUtils.isEmpty(editorInfo.hintText)) {
                if (hintView != null) {
                    hintView.setVisibility(View.VISIBLE);
                }
            } else {
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
            }
        } else {
            if (imeIntercept != null) {
                imeIntercept.hideKeyboard();
                imeIntercept.setEditorInfo(null);
                editorInfo = null;
                // The container is captured in a local so that the delayed removal detaches this
                // overlay even if imeContainer is reassigned to a newer overlay before the delay
                // ends.
                final View container = imeContainer;
                int duration = container.getContext().getResources().getInteger
                        (android.R.integer.config_shortAnimTime);
                // A Handler created with no arguments posts to the current thread's looper. The
                // removal runs after config_shortAnimTime milliseconds, while the alpha set below
                // hides the view at once.
                new Handler().postDelayed(() -> removeFromParent(container), duration);
                imeContainer.setAlpha(0);

                imeIntercept = null;
            }
        }
    }

    /**
     * Casts the parent to ViewGroup and removes the view from it, so the view must still be
     * attached when this runs.
     */
    private static void removeFromParent(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Each button gets both listeners: the touch listener sends keys, and the click listener
     * handles only the mic.
     */
    private void bindKeyListeners(View view) {
        view.setOnClickListener(clickListener);
        view.setOnTouchListener(touchListener);
    }

    /**
     * Maps the touched view's id to a keycode; ids it does not list return false before anything
     * is sent. Touch-down sends the key press and haptic feedback, and touch-up or cancel sends
     * the release. It always returns false so the click listener still receives the touch.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int keycode;
            switch (v.getId()) {
                case R.id.home_btn:
                case R.id.gp_home_btn:
                    keycode = KeyEvent.KEYCODE_HOME;
                    break;
                case R.id.back_btn:
                case R.id.gp_back_btn:
                    keycode = KeyEvent.KEYCODE_BACK;
                    break;
                case R.id.volume_up:
                    keycode = KeyEvent.KEYCODE_VOLUME_UP;
                    break;
                case R.id.volume_down:
                    keycode = KeyEvent.KEYCODE_VOLUME_DOWN;
                    break;
                case R.id.play_pause_btn:
                    // Called on every touch event, including MOVE, so the press and release of one
                    // touch both send the code the cycle currently holds.
                    keycode = cyclePlayPauseKeycode(event.getAction());
                    break;
                case R.id.gp_start:
                    keycode = KeyEvent.KEYCODE_BUTTON_START;
                    break;
                case R.id.power_btn:
                    keycode = KeyEvent.KEYCODE_POWER;
                    break;
                case R.id.channel_up:
                    keycode = KeyEvent.KEYCODE_CHANNEL_UP;
                    break;
                case R.id.channel_down:
                    keycode = KeyEvent.KEYCODE_CHANNEL_DOWN;
                    break;
                case R.id.record_btn:
                    keycode = KeyEvent.KEYCODE_MEDIA_RECORD;
                    break;
                case R.id.tv_btn:
                    keycode = KeyEvent.KEYCODE_TV;
                    break;
                case R.id.aButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                    break;
                case R.id.bButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                    break;
                case R.id.xButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                    break;
                case R.id.yButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                    break;
                default:
                    return false;
            }

            // The connected device is read on every touch event. deviceName stays empty when there
            // is no device or no name, which makes the "vstb" name checks below false.
            DeviceInfo connectedDevice = RemoteApplication.getConnectedDeviceInfo();
            Manufacturer deviceBrand = RemoteUtils.detectDeviceBrand(connectedDevice);
            String deviceName = "";
            if (connectedDevice != null && connectedDevice.getName() != null) {
                deviceName = connectedDevice.getName().toString();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (remoteControl != null) {
                    // Action down
                    if (deviceBrand == Manufacturer.freebox) {
                        if (keycode == KeyEvent.KEYCODE_TV) {
                            Intent freeboxIntent = new Intent(Intent.ACTION_MAIN);
                            freeboxIntent.setComponent(ComponentName.unflattenFromString("fr.freebox.tv/.LaunchActivity"));
                            remoteControl.sendPrivateIntent(freeboxIntent);
                        } else if (keycode == KeyEvent.KEYCODE_CHANNEL_UP) {
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
                        } else if (keycode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
                            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
                        } else {
                            remoteControl.sendKeyEvent(keycode, KeyEvent.ACTION_DOWN);
                        }
                    } else if ((!deviceName.contains("vstb") && !AppPreferences.isVstb(getActivity())) || keycode != KeyEvent.KEYCODE_TV) {
                        remoteControl.sendKeyEvent(keycode, KeyEvent.ACTION_DOWN);
                    }
                }

                // Feedback is given on every touch-down, even without a connection.
                // FLAG_IGNORE_GLOBAL_SETTING makes the app's own vibration preference decide
                // instead of the system haptic setting.
                if (AppPreferences.isVibration(getActivity())) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && remoteControl != null) {
                // Action up, or a cancelled touch (e.g. taken by a parent), which releases the key
                // but starts nothing
                if (event.getAction() == MotionEvent.ACTION_UP && (deviceName.contains("vstb") || AppPreferences.isVstb(getActivity())) && keycode == KeyEvent.KEYCODE_TV) {
                    // Runs only on a real release, so a cancelled touch never launches the TV
                    // activity. The activity is addressed by explicit class name with the leanback
                    // launcher category.
                    Intent tvAppIntent = new Intent(Intent.ACTION_MAIN);
                    tvAppIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                    tvAppIntent.setClassName("fr.allano.tv.androidtv", "fr.allano.tv.androidtv.TvActivity");
                    remoteControl.sendPrivateIntent(tvAppIntent);
                }

                // Freebox TV and channel keys sent their whole sequence on touch down, so no
                // separate release is sent for them here. Every other key gets its release
                // (ACTION_UP) on touch up.
                if ((keycode != KeyEvent.KEYCODE_TV && keycode != KeyEvent.KEYCODE_CHANNEL_DOWN && keycode != KeyEvent.KEYCODE_CHANNEL_UP) || deviceBrand != Manufacturer.freebox) {
                    remoteControl.sendKeyEvent(keycode, KeyEvent.ACTION_UP);
                }
            }
            // Returning false leaves the event unconsumed, so the button's own pressed state and
            // click handling still run.
            return false;
        }
    };

    /**
     * DpadView reports presses and releases here. Each one sends the key and flips the pressed
     * state of the matching arrow or OK image, so the highlight follows the gesture. Flipping
     * relies on every press being followed by a release of the same keycode; codes outside the
     * five dpad ones are sent without any visual change.
     */
    private DpadView.DpadListener dpadListener = new DpadView.DpadListener() {
        @Override
        public void onDirectionPressed(int keycode) {
            if (remoteControl != null) {
                remoteControl.sendKeyEvent(keycode, KeyEvent.ACTION_DOWN);

                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        // Toggled rather than set to true; the matching release toggles it back.
                        okButton.setPressed(!okButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        upButton.setPressed(!upButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        rightButton.setPressed(!rightButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        leftButton.setPressed(!leftButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        downButton.setPressed(!downButton.isPressed());
                        break;
                    }
                }
            }
            // Haptic feedback on press is given even when no connection is set, but not on
            // release.
            if (AppPreferences.isVibration(getActivity())) {
                dpadView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }

        @Override
        public void onDirectionReleased(int keycode) {
            if (remoteControl != null) {
                // Sends the release before flipping the highlight back, in the same order the
                // press handler uses.
                remoteControl.sendKeyEvent(keycode, KeyEvent.ACTION_UP);
                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        okButton.setPressed(!okButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        upButton.setPressed(!upButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        rightButton.setPressed(!rightButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        leftButton.setPressed(!leftButton.isPressed());
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        downButton.setPressed(!downButton.isPressed());
                        break;
                    }
                }
            }
        }
    };

    /**
     * Gamepad key events pass through with their action and keycode unchanged; they are dropped
     * without a connection.
     */
    private GamepadView.KeyListener gamepadListener = new GamepadView.KeyListener() {
        @Override
        public void onKey(int action, int keycode) {
            if (remoteControl != null) {
                remoteControl.sendKeyEvent(keycode, action);
            }

        }
    };

    /**
     * Forwards the overlay's input-method calls to remoteControl. Edit methods return true after
     * forwarding and false when there is no connection. Query methods return the remote answer, or
     * null (0 for caps mode) without a connection. The methods marked not relevant, and a few
     * others, return false or null without doing anything.
     */
    private final ImeInterceptView.ImeInterceptor imeInterceptor = new ImeInterceptView.ImeInterceptor() {
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (remoteControl == null) {
                return false;
            }

            // Returns true once the text is handed to the connection, whatever the remote side
            // then does with it.
            remoteControl.commitText(text, newCursorPosition);
            return true;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            if (remoteControl == null) {
                return false;
            }

            remoteControl.performEditorAction(actionCode);
            return true;
        }

        @Override
        public boolean performContextMenuAction(int id) {
            if (remoteControl != null) {
                remoteControl.performEditorAction(id);
            }
            return false;
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            // not relevant
            return false;
        }

        @Override
        public boolean deleteSurroundingText(int leftLength, int rightLength) {
            if (remoteControl == null) {
                return false;
            }
            // Lengths are passed on unchanged in UTF-16 units; the code-point variant further down
            // only logs a warning.
            remoteControl.deleteSurroundingText(leftLength, rightLength);
            return true;
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            // not relevant
            return false;
        }

        @Override
        public boolean commitCompletion(CompletionInfo completionInfo) {
            if (remoteControl == null) {
                return false;
            }

            remoteControl.commitCompletion(completionInfo);

            return true;
        }

        @Override
        public CharSequence getTextAfterCursor(int maxCharacters, int inputFlags) {
            // Without a connection, null is returned, which input methods read as text that cannot
            // be retrieved.
            if (remoteControl != null) {
                return remoteControl.getTextAfterCursor(maxCharacters, inputFlags);
            }
            return null;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (remoteControl == null) {
                return false;
            }
            remoteControl.setComposingText(text, newCursorPosition);
            return true;
        }

        @Override
        public CharSequence getTextBeforeCursor(int maxCharacters, int inputFlags) {
            if (remoteControl != null) {
                return remoteControl.getTextBeforeCursor(maxCharacters, inputFlags);
            }
            return null;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (remoteControl == null) {
                return false;
            }
            remoteControl.setSelection(start, end);
            return true;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength) {
            Log.w(LOG_TAG, "not implemented: deleteSurroundingTextInCodePoints  " + leftLength + " " + rightLength);
            return false;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (remoteControl == null) {
                return false;
            }
            remoteControl.setComposingRegion(start, end);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            if (remoteControl == null) {
                return false;
            }
            remoteControl.finishComposingText();
            return true;
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            if (remoteControl != null) {
                return remoteControl.getSelectedText(flags);
            }

            return null;
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            if (remoteControl != null) {
                // Without a connection, 0 means no capitalisation mode is requested.
                return remoteControl.getCursorCapsMode(reqModes);
            }

            return 0;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Back from the soft keyboard is never forwarded to the device and is reported as
            // unhandled.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return false;
            }

            if (remoteControl == null) {
                return false;
            }

            // Only the keycode and action reach the device; meta state, repeat count and event
            // time are not passed on.
            remoteControl.sendKeyEvent(event.getKeyCode(), event.getAction());
            return true;
        }

        @Override
        public boolean beginBatchEdit() {
            if (remoteControl == null) {
                return false;
            }

            remoteControl.beginBatchEdit();
            return true;
        }

        @Override
        public boolean endBatchEdit() {
            if (remoteControl == null) {
                return false;
            }

            remoteControl.endBatchEdit();
            return true;
        }

        @Override
        public Handler getHandler() {
            // not relevant
            return null;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            if (remoteControl != null) {
                return remoteControl.getExtractedText(request, flags);
            }

            return null;
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            if (remoteControl == null) {
                return false;
            }

            // Returns true after forwarding, without checking whether the remote side accepted the
            // mode.
            remoteControl.requestCursorUpdates(cursorUpdateMode);
            return true;
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            return false;
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            return false;
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            return false;
        }

        @Override
        public void closeConnection() {
            // not relevant
        }
    };

    /**
     * Passing null turns every send in this fragment into a no-op until a new connection is set.
     */
    public void setInputConnection(ImeInputConnection inputConnection) {
        remoteControl = inputConnection;
    }

    public void hideIme() {
        setInputActive(false);
    }

    /**
     * Consumes back (returns true) only while the overlay is active, closing it; otherwise the
     * caller handles back as usual.
     */
    public boolean handleBackPressed() {
        if (inputActive) {
            setInputActive(false);
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the alternation so the next play/pause touch continues from the state held
        // before recreation.
        if (savedInstanceState != null) {
            playPauseKeycode = savedInstanceState.getInt("next_play_pause_keycode",
                    KeyEvent.KEYCODE_MEDIA_PLAY);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_remote_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_keyboard:
                // Opening the overlay from the menu uses whatever editorInfo is stored, which is
                // null after any earlier deactivation, so no hint is shown.
                toggleIme();
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every findViewById below expects its id to exist in fragment_dpad.
        View dpadRoot = inflater.inflate(R.layout.fragment_dpad, container, false);
        leftButton = dpadRoot.findViewById(R.id.left_btn);
        rightButton = dpadRoot.findViewById(R.id.right_btn);
        upButton = dpadRoot.findViewById(R.id.up_btn);
        downButton = dpadRoot.findViewById(R.id.down_btn);
        okButton = dpadRoot.findViewById(R.id.ok_btn);
        dpadView = dpadRoot.findViewById(R.id.dpad);
        dpadLayout = dpadRoot.findViewById(R.id.dpad_layout);
        dpadView.setListener(dpadListener);

        navContainer = dpadRoot.findViewById(R.id.nav_container);
        navContainerMain = dpadRoot.findViewById(R.id.nav_container_main);
        buttonLayout = dpadRoot.findViewById(R.id.btn_layout);

        gamepadLayout = dpadRoot.findViewById(R.id.gamepad_layout);
        gamepadView = dpadRoot.findViewById(R.id.gamepad);
        gamepadView.setListener(gamepadListener);
        gamepadView.setButton(dpadRoot.findViewById(R.id.gp_joystick));

        // All of these get both listeners, but touchListener has no keycode for mic_btn or the R1,
        // R2, L1 and L2 ids, so touching them sends no key; the mic works only through
        // clickListener.
        int[] keyListenerButtons = new int[]{
                R.id.back_btn,
                R.id.home_btn,
                R.id.mic_btn,
                R.id.gp_back_btn,
                R.id.gp_home_btn,
                R.id.play_pause_btn,
                R.id.record_btn,
                R.id.tv_btn,
                R.id.power_btn,
                R.id.channel_up,
                R.id.channel_down,
                R.id.volume_up,
                R.id.volume_down,
                R.id.yButton,
                R.id.xButton,
                R.id.aButton,
                R.id.bButton,
                R.id.gp_start,
                R.id.r1Button,
                R.id.r2Button,
                R.id.l1Button,
                R.id.l2Button,
        };

        for (int viewId : keyListenerButtons) {
            View button = dpadRoot.findViewById(viewId);
            bindKeyListeners(button);
        }

        // The mic button itself is the speech orb whose sound level and listening state are
        // updated by the voice methods.
        speechOrbView = dpadRoot.findViewById(R.id.mic_btn);

        clipboardManager =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Called before the view is returned; the setup in onCreateView has already assigned the
        // layout fields it reads.
        showRemoteLayout();

        return dpadRoot;
    }

    @Override
    public void onDetach() {
        // Removes the overlay before detaching, since it was added to the activity's content
        // parent rather than to this fragment's view.
        hideIme();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putInt("next_play_pause_keycode", playPauseKeycode);
    }

    /**
     * Shows the remote layout.
     */
    public void showRemoteLayout() {
        // The null checks let this run before onCreateView has assigned the containers. Once
        // navContainerMain is set, the other layout fields are assumed set too. The dpad is shown,
        // the gamepad is hidden, and then the button row is hidden for one detected brand.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = null;
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (navContainer != null) {
            navContainer.setVisibility(View.VISIBLE);
        }
        if (navContainerMain != null) {
            navContainerMain.setVisibility(View.VISIBLE);
            dpadLayout.setVisibility(View.VISIBLE);
            dpadView.setVisibility(View.VISIBLE);
            gamepadLayout.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.show();
            }
            hideButtonLayoutForAsus();
        }
    }

    public void setVoiceSoundLevel(int soundLevel) {
        // Ignored until the view has been created.
        if (speechOrbView != null) {
            speechOrbView.setSoundLevel(soundLevel);
        }
    }

    /**
     * editorInfo must be stored before setInputActive reads it to configure the editor and the
     * hint.
     */
    public void showIme(EditorInfo info) {
        editorInfo = info;
        setInputActive(true);
    }

    /**
     * With true, it only asks the connection to start voice and leaves the orb unchanged. With
     * false, it only shows the not-listening state on the orb and never contacts the connection.
     */
    public void startVoice(boolean listening) {
        if (listening) {
            if (remoteControl != null) {
                remoteControl.startVoice();
            }
        } else {
            speechOrbView.showNotListening();
        }
    }

    public void stopVoice() {
        // Updates only the orb and sends nothing to the connection.
        speechOrbView.stopListening();
    }

    public void toggleIme() {
        // Reopening after a deactivation runs with a null editorInfo, so the hint stays hidden.
        setInputActive(!inputActive);
    }

    public void toggleVoiceInput() {
        // Without a connection, neither the orb nor the remote voice state is touched.
        if (remoteControl == null) {
            return;
        }

        // When isVoiceActive reports true, this stops the orb listening. Otherwise it asks the
        // connection to start voice input.
        if (remoteControl.isVoiceActive()) {
            stopVoice();
        } else {
            startVoice(true);
        }
    }

    public void setCompletions(CompletionInfo[] completions) {
        // Completions that arrive while no overlay exists are dropped.
        if (imeIntercept != null) {
            imeIntercept.setCompletions(completions);
        }
    }

    private void hideButtonLayoutForAsus() {
        // Checks that the fragment is still attached before touching the view. Nothing in this
        // code shows buttonLayout again once it is hidden, so it stays gone for the life of this
        // view.
        if (isAdded() && getActivity() != null) {
            DeviceInfo deviceInfo = RemoteApplication.getConnectedDeviceInfo();
            if (deviceInfo != null && RemoteUtils.detectDeviceBrand(RemoteApplication.getConnectedDeviceInfo()) == Manufacturer.asus) {
                buttonLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores any view other than the five dpad image buttons.
        if (remoteControl == null) {
            return;
        }

        // A tap on a dpad button sends a complete down then up pair at once.
        if (v == downButton) {
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
        } else if (v == upButton) {
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
        } else if (v == leftButton) {
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
        } else if (v == rightButton) {
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
        } else if (v == okButton) {
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
            remoteControl.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
        }
    }
}
