// Stands in for the TV remote library (com.google.android.tv.support.remote), which no registry
// serves: one connection to a TV over TCP, one text line per message, words separated by spaces
// and texts URL-encoded. The phone sends "HELLO <client id> <name>"; the TV answers "OK", or
// "PAIR" and then "OK" / "REFUSED" to the "SECRET <code>" that follows. Commands (KEY, INTENT,
// COMMIT, ...) go out as lines; events (SHOW_IME, HIDE_IME, COMPLETIONS, VOICE_*) come back as
// lines; the editor queries are a "QUERY <id> ..." line answered by "ANSWER <id> ...".
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Device {

    private static final String TAG = "Device";

    public interface Listener {
        void onConnecting(Device device);

        void onConnected(Device device);

        void onDisconnected(Device device);

        void onConnectFailed(Device device);

        void onConfigureSuccess(Device device);

        void onConfigureFailure(Device device, int errorCode);

        void onAsset(Device device, String id, Map<String, String> info, byte[] data);

        void onDeveloperStatus(Device device, boolean hasDeveloperStatus);

        void onBugReportStatus(Device device, int status);

        void onPairingRequired(Device device);

        void onShowIme(Device device, EditorInfo editorInfo, boolean restarting, ExtractedText extractedText);

        void onHideIme(Device device);

        void onCompletionInfo(Device device, CompletionInfo[] completions);

        void onStartVoice(Device device);

        void onStopVoice(Device device);

        void onVoiceSoundLevel(Device device, int level);

        void onException(Device device, Exception exception);
    }

    private final DeviceInfo deviceInfo;
    private final Listener listener;
    private final Handler handler;
    private final Socket socket = new Socket();
    private final Map<Integer, CompletableFuture<String[]>> queries = new ConcurrentHashMap<>();
    private final AtomicInteger queryIds = new AtomicInteger();
    private PrintWriter writer;
    private volatile boolean connected;
    private volatile boolean closing;
    private volatile boolean configurationRequested;
    private volatile boolean voiceRecording;

    private Device(DeviceInfo deviceInfo, Listener listener, Handler handler) {
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        this.handler = handler;
    }

    public static Device from(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        Device device = new Device(deviceInfo, listener, handler);
        SharedPreferences preferences = context.getSharedPreferences("tv_remote_library", Context.MODE_PRIVATE);
        String clientId = preferences.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            preferences.edit().putString("client_id", clientId).apply();
        }
        String hello = "HELLO " + clientId + " " + encode(Build.MODEL);
        new Thread(() -> device.run(hello), "Device " + deviceInfo.getName()).start();
        return device;
    }

    private void run(String hello) {
        handler.post(() -> listener.onConnecting(this));
        try {
            socket.connect(new InetSocketAddress(deviceInfo.getUri().getHost(), deviceInfo.getUri().getPort()), 5000);
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send(hello);
            String line;
            while ((line = reader.readLine()) != null) {
                onMessage(line.split(" ", -1));
            }
        } catch (Exception e) {
            if (!closing && connected) {
                handler.post(() -> listener.onException(this, e));
            }
        }
        close();
        boolean wasConnected = connected;
        connected = false;
        voiceRecording = false;
        if (wasConnected) {
            handler.post(() -> listener.onDisconnected(this));
        } else if (!closing) {
            handler.post(() -> listener.onConnectFailed(this));
        }
    }

    private void onMessage(String[] m) {
        switch (m[0]) {
            case "PAIR":
                handler.post(() -> listener.onPairingRequired(this));
                break;
            case "OK":
                connected = true;
                handler.post(() -> listener.onConnected(this));
                if (configurationRequested) {
                    send("CONFIGURE");
                }
                break;
            case "REFUSED":
                close();
                break;
            case "CONFIGURED":
                handler.post(() -> listener.onConfigureSuccess(this));
                break;
            case "SHOW_IME": {
                EditorInfo editorInfo = new EditorInfo();
                editorInfo.inputType = Integer.parseInt(m[1]);
                editorInfo.imeOptions = Integer.parseInt(m[2]);
                editorInfo.hintText = decode(m[3]);
                ExtractedText text = new ExtractedText();
                text.text = decode(m[4]);
                text.selectionStart = Integer.parseInt(m[5]);
                text.selectionEnd = Integer.parseInt(m[6]);
                editorInfo.initialSelStart = text.selectionStart;
                editorInfo.initialSelEnd = text.selectionEnd;
                handler.post(() -> listener.onShowIme(this, editorInfo, false, text));
                break;
            }
            case "HIDE_IME":
                handler.post(() -> listener.onHideIme(this));
                break;
            case "COMPLETIONS": {
                CompletionInfo[] completions = new CompletionInfo[m.length - 1];
                for (int i = 1; i < m.length; i++) {
                    completions[i - 1] = new CompletionInfo(i - 1, i - 1, decode(m[i]));
                }
                handler.post(() -> listener.onCompletionInfo(this, completions));
                break;
            }
            case "VOICE_START":
                voiceRecording = true;
                handler.post(() -> listener.onStartVoice(this));
                break;
            case "VOICE_LEVEL":
                int level = Integer.parseInt(m[1]);
                handler.post(() -> listener.onVoiceSoundLevel(this, level));
                break;
            case "VOICE_STOP":
                voiceRecording = false;
                handler.post(() -> listener.onStopVoice(this));
                break;
            case "ANSWER":
                CompletableFuture<String[]> answer = queries.remove(Integer.parseInt(m[1]));
                if (answer != null) {
                    answer.complete(m);
                }
                break;
            default:
                Log.w(TAG, "Unknown message " + m[0]);
        }
    }

    private void send(String line) {
        PrintWriter out = writer;
        if (out != null) {
            synchronized (this) {
                out.println(line);
            }
        }
    }

    /** Sends "QUERY <id> <question>" and waits up to 1 s for "ANSWER <id> <words...>". */
    private String[] query(String question) {
        int id = queryIds.incrementAndGet();
        CompletableFuture<String[]> answer = new CompletableFuture<>();
        queries.put(id, answer);
        send("QUERY " + id + " " + question);
        try {
            return answer.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            queries.remove(id);
            return null;
        }
    }

    private CharSequence queryText(String question) {
        String[] answer = query(question);
        return answer == null || answer[2].equals("-") ? null : decode(answer[2]);
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    static String encode(CharSequence text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        closing = true;
        close();
    }

    public void cancelPairing() {
        closing = true;
        send("CANCEL");
        close();
    }

    public void setPairingSecret(String secret) {
        send("SECRET " + encode(secret));
    }

    /** Asks the TV to take this phone's configuration; onConfigureSuccess follows. Sent once connected. */
    public void requestConfiguration() {
        configurationRequested = true;
        if (connected) {
            send("CONFIGURE");
        }
    }

    public void sendKeyEvent(int keyCode, int action) {
        send("KEY " + keyCode + " " + action);
    }

    public void sendIntent(Intent intent) {
        send("INTENT " + encode(intent.toUri(Intent.URI_INTENT_SCHEME)));
    }

    public void isInteractive(boolean interactive) {
        send("INTERACTIVE " + interactive);
    }

    public void startVoice() {
        send("VOICE");
    }

    public boolean isVoiceRecording() {
        return voiceRecording;
    }

    public void beginBatchEdit() {
        send("BATCH_BEGIN");
    }

    public void endBatchEdit() {
        send("BATCH_END");
    }

    public void commitCompletion(CompletionInfo completion) {
        send("COMPLETION " + completion.getPosition() + " " + encode(completion.getText()));
    }

    public void commitText(CharSequence text, int newCursorPosition) {
        send("COMMIT " + newCursorPosition + " " + encode(text));
    }

    public void setComposingText(CharSequence text, int newCursorPosition) {
        send("COMPOSE " + newCursorPosition + " " + encode(text));
    }

    public void finishComposingText() {
        send("FINISH_COMPOSING");
    }

    public void deleteSurroundingText(int beforeLength, int afterLength) {
        send("DELETE " + beforeLength + " " + afterLength);
    }

    public void performEditorAction(int actionCode) {
        send("ACTION " + actionCode);
    }

    public void requestCursorUpdates(int cursorUpdateMode) {
        send("CURSOR_UPDATES " + cursorUpdateMode);
    }

    public int getCursorCapsMode(int reqModes) {
        String[] answer = query("CAPS " + reqModes);
        return answer == null ? 0 : Integer.parseInt(answer[2]);
    }

    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        String[] answer = query("EXTRACTED");
        if (answer == null) {
            return null;
        }
        ExtractedText text = new ExtractedText();
        text.text = decode(answer[2]);
        text.selectionStart = Integer.parseInt(answer[3]);
        text.selectionEnd = Integer.parseInt(answer[4]);
        return text;
    }

    public CharSequence getSelectedText(int flags) {
        return queryText("SELECTED");
    }

    public CharSequence getTextAfterCursor(int n, int flags) {
        return queryText("AFTER " + n);
    }

    public CharSequence getTextBeforeCursor(int n, int flags) {
        return queryText("BEFORE " + n);
    }
}
