/*
 * Builds the RemoteControlFragment tests' fixtures: host puts a fragment in an activity whose only
 * content is a FrameLayout with the content_parent id, and recorder makes an ImeInputConnection
 * that logs each call as a line of text. touch and press send synthetic MotionEvents straight to a
 * view, so no window or hit testing takes part.
 */
package fr.allano.remote.fragment;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.Robolectric;

import fr.allano.remote.R;
import fr.allano.remote.ime.ImeInputConnection;

/**
 * Test support for the remote screens: an activity whose content is the content_parent the
 * keyboard overlay goes into, and a connection that writes down every call the screen makes.
 */
final class RemoteScreens {

    private RemoteScreens() {
    }

    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout contentParent = new FrameLayout(activity);
        contentParent.setId(R.id.content_parent);
        activity.setContentView(contentParent);
        // commitNow attaches the fragment synchronously, so its views exist when host returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_parent, fragment).commitNow();
        return activity;
    }

    /**
     * Each call is written as "name arg, arg"; an intent as its component.
     */
    static ImeInputConnection recorder(List<String> calls) {
        // A dynamic proxy implements every method of the interface through one handler, so any
        // interface method is recorded without code of its own here.
        return (ImeInputConnection) Proxy.newProxyInstance(ImeInputConnection.class.getClassLoader(),
                new Class<?>[]{ImeInputConnection.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (int i = 0; args != null && i < args.length; i++) {
                        // An Intent is written as its component's short name, for example
                        // "fr.allano.tv.androidtv/.TvActivity", and any other argument through its
                        // string form.
                        Object arg = args[i] instanceof Intent
                                ? ((Intent) args[i]).getComponent().flattenToShortString() : args[i];
                        call.append(i == 0 ? " " : ", ").append(arg);
                    }
                    calls.add(call.toString());
                    Class<?> type = method.getReturnType();
                    // A boolean method gets false, which is why isVoiceActive reports that voice
                    // is inactive. An int method gets 0 and any other method gets null.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
    }

    static void touch(View view, int action, float x, float y) {
        // The event goes straight to this view's dispatchTouchEvent, so x and y are in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void press(View view) {
        // (1, 1) lies just inside the top-left corner, so both events fall within any view that
        // has a size.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }
}
