/*
 * Exercises RemoteControlFragment hosted by RemoteScreens.host, with its input connection replaced
 * by RemoteScreens.recorder so that each call the screen makes is written to calls as text. Each
 * test drives views with synthetic touches or clicks and compares the whole call list, so both the
 * order and the exact arguments count. In a key event the second argument is the action: 0 for
 * down and 1 for up, as KeyEvent defines them. Other cases cover the joystick's elevation, a
 * parent that intercepts drags, the TV and channel buttons on different boxes, the microphone
 * permission and the on-screen keyboard overlay.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.RemoteScreens.press;
import static fr.allano.remote.fragment.RemoteScreens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.allano.remote.R;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.TvConnection;
import fr.allano.remote.view.ImeInterceptView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteControlFragmentTest {

    /**
     * The recorder in setUp fills this list. JUnit creates a new test instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private AppCompatActivity activity;
    private RemoteControlFragment fragment;

    @Before
    public void setUp() {
        fragment = new RemoteControlFragment();
        activity = RemoteScreens.host(fragment);
        // The recorder is set after the fragment is attached, so only calls made from this point
        // on are recorded.
        fragment.setInputConnection(RemoteScreens.recorder(calls));
    }

    private View find(int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void touchingTheDpadSendsTheKeyDownOnPressAndUpOnReleaseAndLightsItsArrow() {
        View dpad = find(R.id.dpad);
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // Measuring with EXACTLY gives the dpad a known size. The point (140, 20) lies on the
        // centre line near the top edge, and (140, 140) is the centre.
        dpad.measure(spec, spec); // 280 px across: centre (140, 140)

        // The press lights up_btn and sends the key down; the release sends the key up and clears
        // the light.
        touch(dpad, MotionEvent.ACTION_DOWN, 140, 20);
        assertTrue(find(R.id.up_btn).isPressed());
        touch(dpad, MotionEvent.ACTION_UP, 140, 20);
        assertFalse(find(R.id.up_btn).isPressed());
        touch(dpad, MotionEvent.ACTION_DOWN, 140, 140);
        assertTrue(find(R.id.ok_btn).isPressed());
        touch(dpad, MotionEvent.ACTION_UP, 140, 140);

        // The top of the dpad gives code 19 and the centre gives 23, each as a down followed by an
        // up.
        assertEquals(Arrays.asList("sendKeyEvent 19, 0", "sendKeyEvent 19, 1",
                "sendKeyEvent 23, 0", "sendKeyEvent 23, 1"), calls);
    }

    @Test
    public void theJoystickRisesWhileItHoldsADirectionAndACancelledDragReleasesIt() throws Exception {
        find(R.id.gamepad_layout).setVisibility(View.VISIBLE); // the screen keeps the gamepad hidden
        View pad = find(R.id.gamepad);
        View joystick = find(R.id.gp_joystick);
        // The width stays zero until layout has run, which would make c zero.
        Screens.waitUntil(() -> pad.getWidth() > 0);
        // c, half the width, is used for both coordinates of the starting point.
        float c = pad.getWidth() / 2f;

        touch(pad, MotionEvent.ACTION_DOWN, c, c);
        // Moving to (2c, c) goes right of the starting point by a full half width, which is enough
        // to hold the right direction and raise the joystick.
        touch(pad, MotionEvent.ACTION_MOVE, 2 * c, c);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.joystick_button_elevation_activated), joystick.getElevation(), 0);
        // ACTION_CANCEL, which a view receives when a parent takes over the gesture, must still
        // release the key and lower the joystick.
        touch(pad, MotionEvent.ACTION_CANCEL, 2 * c, c);

        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.joystick_button_elevation), joystick.getElevation(), 0);
        // A single down and up for code 22 shows that the move sends the press and the cancel
        // sends the release.
        assertEquals(Arrays.asList("sendKeyEvent 22, 0", "sendKeyEvent 22, 1"), calls);
    }

    @Test
    public void aParentThatTakesDragsLeavesTheOnesThatBeginOnTheGamepad() throws Exception {
        View pad = find(R.id.gamepad);
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Intercepting every move makes this parent act like a scrolling container.
                return event.getActionMasked() == MotionEvent.ACTION_MOVE; // as a scrolling parent takes a drag
            }
        };
        ((ViewGroup) pad.getParent()).removeView(pad);
        // The pad moves into the intercepting parent, which is then added to content_parent so
        // that it gets laid out.
        parent.addView(pad);
        ((ViewGroup) activity.findViewById(R.id.content_parent)).addView(parent);
        Screens.waitUntil(() -> pad.getWidth() > 0);
        float c = pad.getWidth() / 2f;

        // The touches go to the parent. The pad sits at the parent's top-left corner, so the same
        // coordinates land on the pad.
        touch(parent, MotionEvent.ACTION_DOWN, c, c);
        touch(parent, MotionEvent.ACTION_MOVE, 2 * c, c);

        // Only the down is expected. Had the parent taken the move, the pad would have received a
        // cancel and recorded the release, as the joystick test shows.
        assertEquals(Arrays.asList("sendKeyEvent 22, 0"), calls);
    }

    @Test
    public void buttonsSendTheirKeyDownAndUpAndPlayPauseAlternates() {
        press(find(R.id.back_btn));
        // Three presses of play_pause give 126, then 127, then 126 again, so each press switches
        // the key that the next one sends.
        press(find(R.id.play_pause_btn));
        press(find(R.id.play_pause_btn));
        press(find(R.id.play_pause_btn));

        assertEquals(Arrays.asList("sendKeyEvent 4, 0", "sendKeyEvent 4, 1",
                "sendKeyEvent 126, 0", "sendKeyEvent 126, 1",
                "sendKeyEvent 127, 0", "sendKeyEvent 127, 1",
                "sendKeyEvent 126, 0", "sendKeyEvent 126, 1"), calls);
    }

    @Test
    public void onAVstbTheTvButtonStartsTheTvAppOnRelease() {
        // With vstb set, tv_btn sends a private intent, recorded as its component, and only an up
        // for 170; channel_up sends a full down and up.
        AppPreferences.setVstb(activity, true);

        press(find(R.id.tv_btn));
        press(find(R.id.channel_up));

        assertEquals(Arrays.asList("sendPrivateIntent fr.allano.tv.androidtv/.TvActivity",
                "sendKeyEvent 170, 1", "sendKeyEvent 166, 0", "sendKeyEvent 166, 1"), calls);
    }

    @Test
    public void onAFreeboxTheTvButtonOpensItsLauncherAndAChannelKeyMovesAndSelects() throws Exception {
        // Connecting a "Freebox Player" makes the fragment treat the box as a Freebox. The stop in
        // finally runs even if a press throws.
        TvConnection tv = TvConnection.connect("Freebox Player");
        try {
            press(find(R.id.tv_btn));
            press(find(R.id.channel_down));
        } finally {
            tv.stop();
        }

        // On a Freebox, channel_down becomes two presses of code 20 and then one of 23.
        assertEquals(Arrays.asList("sendPrivateIntent fr.freebox.tv/.LaunchActivity",
                "sendKeyEvent 20, 0", "sendKeyEvent 20, 1", "sendKeyEvent 20, 0", "sendKeyEvent 20, 1",
                "sendKeyEvent 23, 0", "sendKeyEvent 23, 1"), calls);
    }

    @Test
    public void micAsksForRecordAudioFirstThenStartsVoice() {
        // Without the permission, the first click only asks for RECORD_AUDIO, and no call reaches
        // the connection.
        find(R.id.mic_btn).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, calls.size());

        // Once the permission is granted, the fragment calls isVoiceActive before startVoice. The
        // recorder answers false, so voice counts as inactive.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        find(R.id.mic_btn).performClick();
        assertEquals(Arrays.asList("isVoiceActive", "startVoice"), calls);
    }

    @Test
    public void keyboardShowsTheTvHintSendsTypingToTheTvKeepsItLocallyAndClosesOnATap() {
        EditorInfo tvEditor = new EditorInfo();
        tvEditor.hintText = "Search";
        tvEditor.inputType = InputType.TYPE_CLASS_TEXT;
        // showIme receives editor info in the form the TV would report for its own text field.
        fragment.showIme(tvEditor);

        ImeInterceptView field = activity.findViewById(R.id.ime_intercept);
        assertEquals("Search", ((TextView) activity.findViewById(R.id.hint)).getText().toString());
        EditorInfo phoneEditor = new EditorInfo();
        // The local field copies the TV's hint into the EditorInfo that the phone keyboard gets.
        InputConnection connection = field.onCreateInputConnection(phoneEditor);
        assertEquals("Search", phoneEditor.hintText.toString());

        connection.commitText("abc", 1);
        connection.deleteSurroundingText(1, 0);
        connection.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The local text follows the edits ("abc" less one character gives "ab"), while each edit
        // is also passed on to the TV; 3 is EditorInfo.IME_ACTION_SEARCH.
        assertEquals("ab", field.getText().toString());
        assertEquals(Arrays.asList("commitText abc, 1", "deleteSurroundingText 1, 0",
                "performEditorAction 3"), calls);

        ((View) field.getParent().getParent()).performClick();
        // Idling for a second lets the close finish before the test checks that the overlay is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.ime_intercept));
    }
}
