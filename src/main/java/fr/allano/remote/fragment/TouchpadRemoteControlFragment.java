/*
 * Drives a remote-control screen that turns touches on its buttons, trackpad and gamepad into key
 * events, intents and text edits sent through a shared ImeInputConnection session. The session
 * stays null until setInputConnection is called, and every sending path checks it and drops input
 * while it is null. Key buttons send the down half of a key on touch-down and the up half on lift,
 * while the D-pad buttons and the trackpad send a full press at once. A soft-keyboard overlay is
 * inflated on demand into the activity's content_parent, relays the keyboard's edits through an
 * interceptor to the session, and is faded and removed when hidden. Play/pause alternates between
 * two keycodes across presses, and that choice survives recreation through the saved instance
 * state.
 */
package fr.allano.remote.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.view.AvenirNextTextView;
import fr.allano.remote.view.GamepadView;
import fr.allano.remote.view.ImeInterceptView;
import fr.allano.remote.view.SpeechOrbView;
import fr.allano.remote.view.TrackpadView;

/**
 * Provides the UI for a remote control layout with a trackpad or gamepad.
 */
public class TouchpadRemoteControlFragment extends Fragment implements View.OnClickListener
{
    private static final String logTag = "TouchpadRemoteControlFragment";

    /**
     * Bundle key under which onSaveInstanceState stores playPauseKeycode and onCreate reads it
     * back.
     */
    private static final String keyNextPlayPauseKeycode = "next_play_pause_keycode";

    /**
     * Null until setInputConnection is called; every method here that sends checks it first, so
     * input made before a connection exists is dropped.
     */
    private ImeInputConnection session;

    /**
     * Created lazily by ensureImeIntercept and set back to null when the keyboard is hidden, so
     * each showing inflates a fresh overlay.
     */
    private ImeInterceptView imeIntercept;

    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton upButton;
    private ImageButton downButton;
    private ImageButton okButton;
    private TrackpadView trackpad;

    /**
     * Hidden by updateLayoutForDevice when the connected device is detected as Manufacturer.asus.
     */
    private ViewGroup btnLayout;
    private SpeechOrbView speechOrb;

    private ViewGroup navContainer;
    private ViewGroup navContainerMain;

    private GamepadView gamepad;

    private ClipboardManager clipboard;

    /**
     * Click handler shared by every key button, but only mic_btn is acted on. On API 23 and above
     * without RECORD_AUDIO it only requests the permission, so that tap does not start speech;
     * otherwise it toggles voice input.
     */
    private void onMicButtonClick(final View view) {
        switch (view.getId()) {
            case R.id.mic_btn:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            9999);
                } else {
                    toggleSpeech();
                }
                break;
        }
    }

    /**
     * Attached by attachKeyListeners to each key button, next to keyTouchListener.
     */
    private View.OnClickListener micClickListener = this::onMicButtonClick;


    /**
     * Maps a touched button to one keycode and sends its down and up halves on ACTION_DOWN and
     * ACTION_UP (or ACTION_CANCEL). The listener always returns false, so the view still produces
     * clicks, which the mic button depends on.
     */
    private View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // The -1 is never sent: each case that leaves the switch sets a real keycode, and the
            // default returns first.
            int keycode = -1;
            switch (view.getId()) {
                case R.id.back_btn:
                case R.id.gp_back_btn:
                    keycode = KeyEvent.KEYCODE_BACK;
                    break;

                case R.id.home_btn:
                case R.id.gp_home_btn:
                    keycode = KeyEvent.KEYCODE_HOME;
                    break;

                // nextPlayPauseKeycode gives the same code to the down and the up of one press and
                // flips it only on ACTION_UP.
                case R.id.play_pause_btn:
                    keycode = nextPlayPauseKeycode(motionEvent.getAction());
                    break;

                case R.id.record_btn:
                    keycode = KeyEvent.KEYCODE_MEDIA_RECORD;
                    break;

                case R.id.tv_btn:
                    keycode = KeyEvent.KEYCODE_TV;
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

                case R.id.volume_up:
                    keycode = KeyEvent.KEYCODE_VOLUME_UP;
                    break;

                case R.id.volume_down:
                    keycode = KeyEvent.KEYCODE_VOLUME_DOWN;
                    break;

                case R.id.yButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                    break;

                case R.id.xButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                    break;

                case R.id.aButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                    break;

                case R.id.bButton:
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                    break;

                case R.id.gp_start:
                    keycode = KeyEvent.KEYCODE_BUTTON_START;
                    break;

                // Ids with no mapping, such as mic_btn, send nothing here and leave the click to
                // micClickListener.
                default:
                    return false;
            }

            // Brand and name are looked up on each touch event, so a device change takes effect on
            // the next touch; the name stays empty when no device or no name is known.
            DeviceInfo connectedDevice = RemoteApplication.getConnectedDeviceInfo();
            Manufacturer deviceBrand = RemoteUtils.detectDeviceBrand(connectedDevice);
            String deviceName = "";
            if (connectedDevice != null && connectedDevice.getName() != null) {
                deviceName = connectedDevice.getName().toString();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (session != null) {
                    // For Manufacturer.freebox the TV key becomes an intent naming a launch
                    // component, and each channel key is replaced by a full sequence of two D-pad
                    // presses and a center press, all sent at touch-down; the release branch then
                    // skips ACTION_UP for these three keys.
                    if (deviceBrand == Manufacturer.freebox) {
                        if (keycode == KeyEvent.KEYCODE_TV) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(ComponentName.unflattenFromString("fr.freebox.tv/.LaunchActivity"));
                            session.sendPrivateIntent(intent);
                        } else if (keycode == KeyEvent.KEYCODE_CHANNEL_UP) {
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
                        } else if (keycode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
                            session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
                        } else {
                            session.sendKeyEvent(keycode, KeyEvent.ACTION_DOWN);
                        }
                    } else {
                        // With a device name containing vstb, or the vstb preference set, the TV
                        // key sends nothing at touch-down.
                        if ((deviceName.contains("vstb") || AppPreferences.isVstb(getActivity())) && (keycode == KeyEvent.KEYCODE_TV)) {
                            // the TV key is handled on release for these devices
                        } else {
                            session.sendKeyEvent(keycode, KeyEvent.ACTION_DOWN);
                        }
                    }
                }
                // The haptic tap ignores the system setting but follows the app's own vibration
                // preference, and it runs even when there is no session.
                if (AppPreferences.isVibration(getActivity())) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
                return false;
            }
            // A cancelled touch, e.g. taken by a parent, releases the key as a lift does, but
            // starts nothing.
            else if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && session != null) {
                // Only a real lift, not a cancel, sends the vstb TV intent, which names a leanback
                // launcher activity.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && (deviceName.contains("vstb") || AppPreferences.isVstb(getActivity())) && (keycode == KeyEvent.KEYCODE_TV)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                    intent.setClassName("fr.allano.tv.androidtv", "fr.allano.tv.androidtv.TvActivity");
                    session.sendPrivateIntent(intent);
                }
                // The release goes out for every key except the three freebox keys whose whole
                // sequence was sent at touch-down; e.g. CHANNEL_UP on freebox sends no ACTION_UP
                // here, while CHANNEL_UP on any other brand does.
                if (!(keycode == KeyEvent.KEYCODE_TV || keycode == KeyEvent.KEYCODE_CHANNEL_DOWN || keycode == KeyEvent.KEYCODE_CHANNEL_UP) ||
                        deviceBrand != Manufacturer.freebox) {
                    session.sendKeyEvent(keycode, KeyEvent.ACTION_UP);
                }
                return false;
            }
            else {
                // ACTION_MOVE and the other actions send nothing.
                return false;
            }
        }
    };

    /**
     * GamepadView supplies both the action and the keycode, so its events are forwarded unchanged
     * and the gamepad sets its own down/up timing.
     */
    private GamepadView.KeyListener gamepadListener = new GamepadView.KeyListener() {
        @Override
        public void onKey(final int action, final int keyCode) {
            if (session != null) {
                session.sendKeyEvent(keyCode, action);
            }
        }
    };

    /**
     * Sends a complete press, down then up, in one go, and does nothing when there is no session.
     */
    private void sendKeyPress(int keycode) {
        if (session != null) {
            session.sendKeyEvent(keycode, KeyEvent.ACTION_DOWN);
            session.sendKeyEvent(keycode, KeyEvent.ACTION_UP);
        }
    }

    /**
     * Each trackpad report carries one keycode, which becomes a full press.
     */
    private TrackpadView.TrackpadListener trackpadListener = (final int keyCode) -> sendKeyPress(keyCode);

    /**
     * Both listeners are needed: the touch listener sends the keys, and the click listener handles
     * the mic button.
     */
    private void attachKeyListeners(final View view) {
        view.setOnClickListener(micClickListener);
        view.setOnTouchListener(keyTouchListener);
    }

    /**
     * Starts as MEDIA_PLAY, so the first play/pause press sends PLAY and the next one sends PAUSE.
     */
    private int playPauseKeycode = KeyEvent.KEYCODE_MEDIA_PLAY;

    /**
     * Holds the requested state rather than whether the overlay exists; toggleIme flips it.
     */
    private boolean keyboardVisible = false;

    /**
     * Set by showIme and read by setImeVisible to configure the overlay and its hint; cleared when
     * the keyboard is hidden.
     */
    private EditorInfo editorInfo = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Interpolator buildInterpolator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.fast_out_linear_in) :
                null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void animateHintColor(ViewPropertyAnimator anim, final AvenirNextTextView hintView, final int color) {
        // The color is applied at once, when the motion animation starts.
        hintView.setTextColor(color);
    }

    // Alternates between play and pause on each release of the play/pause button
    private int nextPlayPauseKeycode(int action) {
        // Trace from PLAY: touch-down returns PLAY, the lift flips the field to PAUSE and still
        // returns PLAY; the next press returns PAUSE on both halves, and its lift flips the field
        // back to PLAY. ACTION_CANCEL does not flip it.
        int current = playPauseKeycode;
        if (action == MotionEvent.ACTION_UP) {
            if (current != KeyEvent.KEYCODE_MEDIA_PLAY) {
                playPauseKeycode = KeyEvent.KEYCODE_MEDIA_PLAY;
                return current;
            } else {
                playPauseKeycode = KeyEvent.KEYCODE_MEDIA_PAUSE;
            }
        }
        return current;
    }

    /**
     * Bridges the local soft keyboard to the remote session. With no session, queries return null
     * or 0 and edits return false. Edits passed to the session report true without any result read
     * back from it.
     */
    private final ImeInterceptView.ImeInterceptor imeInterceptor = new ImeInterceptView.ImeInterceptor() {
        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            return session != null ? session.getTextBeforeCursor(n, flags) : null;
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            return session != null ? session.getTextAfterCursor(n, flags) : null;
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            return session != null ? session.getSelectedText(flags) : null;
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            return session != null ? session.getCursorCapsMode(reqModes) : 0;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            return session != null ? session.getExtractedText(request, flags) : null;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (session == null) {
                return false;
            }
            session.deleteSurroundingText(beforeLength, afterLength);
            return true;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            // Not forwarded; the call is only logged and reports false.
            Log.w(logTag, "not implemented: deleteSurroundingTextInCodePoints  " + beforeLength + " " + afterLength);
            return false;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (session == null) {
                return false;
            }
            session.setComposingText(text, newCursorPosition);
            return true;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (session == null) {
                return false;
            }
            session.setComposingRegion(start, end);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            if (session == null) return false;
            session.finishComposingText();
            return true;
        }

        @Override
        public Handler getHandler() {
            return null;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (session == null) return false;
            session.commitText(text, newCursorPosition);
            return true;
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            if (session == null) return false;
            session.commitCompletion(text);
            return true;
        }

        @Override
        public boolean commitCorrection(CorrectionInfo info) {
            return false;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (session == null) return false;
            session.setSelection(start, end);
            return true;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            if (session == null) return false;
            session.performEditorAction(actionCode);
            return true;
        }

        @Override
        public boolean performContextMenuAction(int id) {
            return false;
        }

        @Override
        public boolean beginBatchEdit() {
            if (session == null) return false;
            session.beginBatchEdit();
            return true;
        }

        @Override
        public boolean endBatchEdit() {
            if (session == null) return false;
            session.endBatchEdit();
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // BACK is never forwarded and reports false, so the key stays with local handling
            // instead of reaching the device.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (session == null) return false;
            // Only the keycode and action are passed on; the event's meta state, repeat count and
            // timing are not.
            session.sendKeyEvent(event.getKeyCode(), event.getAction());
            return true;
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            return false;
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            return false;
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            return false;
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            if (session == null) return false;
            session.requestCursorUpdates(cursorUpdateMode);
            return true;
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            return false;
        }

        @Override
        public void closeConnection() {
        }
    };

    /**
     * Listeners read the field on each event, so a new connection applies from the next touch or
     * edit.
     */
    public void setInputConnection(ImeInputConnection session) {
        this.session = session;
    }

    public void hideIme() {
        setImeVisible(false);
    }

    private View imeContainer;

    /**
     * Builds the keyboard overlay lazily inside the activity's content_parent rather than this
     * fragment's view, so it lives outside the fragment's own hierarchy and has to be removed
     * explicitly by setImeVisible(false). Returns the existing view when there is one, and null
     * when there is none and the fragment has no activity.
     */
    private ImeInterceptView ensureImeIntercept() {
        if (imeIntercept == null && getActivity() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup contentParent = getActivity().getWindow().getDecorView().findViewById(R.id.content_parent);
            // attachToRoot is false, so the container joins contentParent only after it is fully
            // wired, at the end of this block.
            imeContainer = inflater.inflate(R.layout.ime_intercept, contentParent, false);
            imeContainer.setOnClickListener(this::onImeContainerClick);
            imeIntercept = imeContainer.findViewById(R.id.ime_intercept);
            imeIntercept.setInterceptor(imeInterceptor);

            final int hintTextSize = getResources().getDimensionPixelSize(R.dimen.ime_editor_hint_text_size);
            final int normalTextSize = getResources().getDimensionPixelSize(R.dimen.ime_editor_text_size);
            final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.ime_editor_text_vertical_margin);
            final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // delta pushes the hint down by one line of normal text plus the margin; e.g. an 8px
            // margin and 18px text give 26px. The scale enlarges the hint to text size; e.g. a
            // 12px hint and 18px text give 1.5.
            final int delta = verticalMargin + normalTextSize;
            final float hintToNormalScale = ((float) normalTextSize) / hintTextSize;
            final int hintColor = getResources().getColor(R.color.ime_editor_hint_text_color_unfocused);
            final int normalColor = getResources().getColor(R.color.ime_editor_hint_text_color);
            final Interpolator interpolator = this.buildInterpolator();

            hintView = imeContainer.findViewById(R.id.hint);
            // With the pivot at the top-left, scaling keeps the top and left edges fixed, and only
            // translationY moves the hint vertically.
            hintView.setPivotX(0);
            hintView.setPivotY(0);
            // The starting look is the empty-field state: faded, enlarged and lowered; the watcher
            // below animates between this and the neutral state.
            hintView.setAlpha(0.5f);
            hintView.setScaleX(hintToNormalScale);
            hintView.setScaleY(hintToNormalScale);
            hintView.setTranslationY(delta);
            // Reset for each new overlay, whose editor starts empty.
            lastTextLength = 0;
            imeIntercept.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Animates only when the text goes from empty to non-empty or back; e.g. a
                    // length change of 0→1 raises the hint, 1→2 does nothing, and 2→0 lowers it
                    // again.
                    if (s.length() == 0 && lastTextLength != 0) {
                        hintView.clearAnimation();
                        ViewPropertyAnimator anim = hintView.animate()
                                .translationY(delta).scaleX(hintToNormalScale).scaleY(hintToNormalScale)
                                .alpha(0.5f).setDuration(duration);
                        if (interpolator != null) {
                            anim.setInterpolator(interpolator);
                        }
                        animateHintColor(anim, hintView, hintColor);
                    } else if (s.length() != 0 && lastTextLength == 0) {
                        hintView.clearAnimation();
                        ViewPropertyAnimator anim = hintView.animate()
                                .translationY(0).scaleX(1).scaleY(1).alpha(1)
                                .setDuration(duration);
                        if (interpolator != null) {
                            anim.setInterpolator(interpolator);
                        }
                        animateHintColor(anim, hintView, normalColor);
                    }
                    lastTextLength = s.length();
                }
            });

            contentParent.addView(imeContainer);
        }
        return imeIntercept;
    }

    /**
     * A tap on the overlay container hides the keyboard.
     */
    private void onImeContainerClick(View view) {
        hideIme();
    }

    private AvenirNextTextView hintView;

    /**
     * Text length seen by the previous afterTextChanged call, used to detect the empty/non-empty
     * transitions.
     */
    private int lastTextLength;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the keyboard toggle item.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores which play/pause code the next press sends, defaulting to PLAY.
            playPauseKeycode = savedInstanceState.getInt(keyNextPlayPauseKeycode, KeyEvent.KEYCODE_MEDIA_PLAY);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_remote_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_action_keyboard:
                toggleIme();
                return true;

            default:
                return false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The D-pad buttons use plain clicks, while the key buttons get touch listeners so their
        // down and up halves follow the finger.
        View view = inflater.inflate(R.layout.fragment_touchpad, container, false);

        leftButton = view.findViewById(R.id.left_btn);
        rightButton = view.findViewById(R.id.right_btn);
        upButton = view.findViewById(R.id.up_btn);
        downButton = view.findViewById(R.id.down_btn);
        okButton = view.findViewById(R.id.ok_btn);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        trackpad = view.findViewById(R.id.trackpad);
        trackpad.setListener(trackpadListener);

        navContainer = view.findViewById(R.id.nav_container);
        navContainerMain = view.findViewById(R.id.nav_container_main);

        btnLayout = view.findViewById(R.id.btn_layout);

        gamepadLayout = view.findViewById(R.id.gamepad_layout);
        gamepad = view.findViewById(R.id.gamepad);
        gamepad.setListener(gamepadListener);
        gamepad.setButton(view.findViewById(R.id.gp_joystick));

        attachKeyListeners(view.findViewById(R.id.back_btn));
        attachKeyListeners(view.findViewById(R.id.home_btn));
        attachKeyListeners(view.findViewById(R.id.mic_btn));

        attachKeyListeners(view.findViewById(R.id.gp_back_btn));
        attachKeyListeners(view.findViewById(R.id.gp_home_btn));

        attachKeyListeners(view.findViewById(R.id.play_pause_btn));
        attachKeyListeners(view.findViewById(R.id.record_btn));
        attachKeyListeners(view.findViewById(R.id.tv_btn));
        attachKeyListeners(view.findViewById(R.id.power_btn));

        attachKeyListeners(view.findViewById(R.id.channel_up));
        attachKeyListeners(view.findViewById(R.id.channel_down));

        attachKeyListeners(view.findViewById(R.id.volume_up));
        attachKeyListeners(view.findViewById(R.id.volume_down));

        attachKeyListeners(view.findViewById(R.id.yButton));
        attachKeyListeners(view.findViewById(R.id.xButton));
        attachKeyListeners(view.findViewById(R.id.aButton));
        attachKeyListeners(view.findViewById(R.id.bButton));
        attachKeyListeners(view.findViewById(R.id.gp_start));
        attachKeyListeners(view.findViewById(R.id.r1Button));
        attachKeyListeners(view.findViewById(R.id.r2Button));
        attachKeyListeners(view.findViewById(R.id.l1Button));
        attachKeyListeners(view.findViewById(R.id.l2Button));

        // mic_btn is both one of the key buttons above and the speech orb that shows the sound
        // level and listening state.
        speechOrb = view.findViewById(R.id.mic_btn);

        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Comes last because it uses the views found above; the updateLayoutForDevice call inside
        // it may hide btnLayout.
        showRemoteLayout();

        return view;
    }

    @Override
    public void onDetach() {
        // The overlay sits in the activity's view tree, so it is taken down here before the
        // fragment loses its activity.
        hideIme();
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the trackpad each time the fragment pauses; showRemoteLayout resets it as well.
        trackpad.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(keyNextPlayPauseKeycode, playPauseKeycode);
    }

    /**
     * Switches to the trackpad layout: the nav containers and the trackpad are shown and the
     * trackpad reset, the gamepad layout is hidden, and the action bar is shown when the activity
     * has one. It uses the view fields directly, so onCreateView must have run first.
     */
    public void showRemoteLayout() {
        ActionBar actionBar = null;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            actionBar = activity.getSupportActionBar();
        }

        navContainer.setVisibility(View.VISIBLE);
        navContainerMain.setVisibility(View.VISIBLE);
        trackpad.setVisibility(View.VISIBLE);
        trackpad.reset();

        gamepadLayout.setVisibility(View.GONE);

        if(actionBar != null) {
            actionBar.show();
        }

        updateLayoutForDevice();
    }

    public void setVoiceSoundLevel(int rmsdB) {
        // Ignored until onCreateView has found the orb.
        if (speechOrb != null) {
            speechOrb.setSoundLevel(rmsdB);
        }
    }


    public void showIme(EditorInfo editorInfo) {
        // The remote editor's info is stored before showing, so the overlay and its hint reflect
        // that field.
        this.editorInfo = editorInfo;
        setImeVisible(true);
    }

    public void startVoice(boolean listening) {
        // true asks the session to start voice, which does nothing without a session; false only
        // shows the orb's idle state and sends nothing.
        if (listening) {
            if (session != null) {
                session.startVoice();
            }
        } else {
            speechOrb.showNotListening();
        }
    }

    public void stopVoice() {
        speechOrb.stopListening();
    }

    public void toggleIme() {
        setImeVisible(!keyboardVisible);
    }

    public void toggleSpeech() {
        // The session reports the current state, so repeated taps alternate between start and
        // stop; nothing happens when there is no session.
        if (session != null) {
            if (!session.isVoiceActive()) {
                startVoice(true);
            } else {
                stopVoice();
            }
        }
    }

    public void setCompletions(CompletionInfo[] completions) {
        // Dropped when no overlay exists.
        if (imeIntercept != null) {
            imeIntercept.setCompletions(completions);
        }
    }

    private void setImeVisible(boolean visible) {
        keyboardVisible = visible;
        if (keyboardVisible) {
            imeIntercept = ensureImeIntercept();
            if (imeIntercept != null) {
                imeIntercept.setEditorInfo(editorInfo);
                imeIntercept.showKeyboard();
            }
            // No editor info means no hint: the label is emptied and removed from the layout.
            if (editorInfo == null) {
                if (hintView != null) {
                    hintView.setText("");
                    hintView.setVisibility(View.GONE);
                }
            }
            else {
                // With editor info, the hint text is copied, and the label is shown only when that
                // text is non-empty.
                if (hintView != null) {
                    hintView.setText(editorInfo.hintText);
                }

                if (!TextUtils.isEmpty(editorInfo.hintText)) {
                    if (hintView != null) {
                    hintView.setVisibility(View.VISIBLE);
                }
                } else {
                    if (hintView != null) {
                        hintView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (imeIntercept != null) {
            // Hiding acts only when an overlay exists, so a second hide in a row does nothing.
            imeIntercept.hideKeyboard();
            imeIntercept.setEditorInfo(null);

            editorInfo = null;
            // Captured in a local because imeContainer is replaced if the keyboard is shown again
            // before the delayed removal runs; the old view is still the one removed.
            final View toRemove = imeContainer;
            final int duration = toRemove.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
            // The container turns invisible at once and is detached after config_shortAnimTime
            // milliseconds.
            new Handler().postDelayed(
                () -> removeFromParent(toRemove), duration);
            imeContainer.setAlpha(0.0f);
            // With the field cleared, the next show inflates a fresh overlay.
            imeIntercept = null;
        }
    }

    /**
     * The view must still have a ViewGroup parent when the delayed call runs.
     */
    private static void removeFromParent(View toRemove) {
        ((ViewGroup)toRemove.getParent()).removeView(toRemove);
    }

    private ViewGroup gamepadLayout;

    private void updateLayoutForDevice() {
        // Only ever hides btnLayout, and only for devices detected as Manufacturer.asus; for other
        // devices the layout keeps its inflated visibility.
        if(isAdded() && getActivity() != null && RemoteApplication.getConnectedDeviceInfo() != null &&
                RemoteUtils.detectDeviceBrand(RemoteApplication.getConnectedDeviceInfo()) == Manufacturer.asus) {
            btnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Each click on a D-pad button sends one complete press, so holding it gives one press,
        // unlike the key buttons whose halves follow the finger.
        if (session != null) {
            if (view == downButton) {
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
            } else if (view == upButton) {
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
            } else if (view == leftButton) {
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
            } else if (view == rightButton) {
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
            } else if (view == okButton) {
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
                session.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
            }
        }
    }
}
