// Stands in for the TV remote library (com.google.android.tv.support.remote), which no registry
// serves. Looks for TVs by sending the UDP datagram "DISCOVER" every 2 s to each address of the
// system property tv.discovery (comma-separated host:port, default 255.255.255.255:6466); a TV
// answers "TV <tcp port> <url-encoded name>". A TV silent for 3 rounds is reported lost.
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Discoverer {

    public static final String DEFAULT_TARGETS = "255.255.255.255:6466";
    private static final long ROUND_MS = 2000;

    public abstract static class DiscoveryListener {
        public abstract void onDiscoveryStarted();

        public abstract void onDiscoveryStopped();

        public abstract void onDeviceFound(DeviceInfo deviceInfo);

        public abstract void onDeviceLost(DeviceInfo deviceInfo);

        public abstract void onStartDiscoveryFailed(int errorCode);
    }

    private volatile Thread thread;

    public Discoverer(Context context) {
    }

    public void startDiscovery(final DiscoveryListener listener, final Handler handler) {
        stopDiscovery();
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(200);
        } catch (Exception e) {
            Log.w("Discoverer", "Cannot open discovery socket", e);
            handler.post(() -> listener.onStartDiscoveryFailed(-1));
            return;
        }
        handler.post(listener::onDiscoveryStarted);
        Thread t = new Thread(() -> run(socket, listener, handler), "Discoverer");
        thread = t;
        t.start();
    }

    private void run(DatagramSocket socket, DiscoveryListener listener, Handler handler) {
        Map<DeviceInfo, Long> seen = new HashMap<>();
        byte[] query = "DISCOVER".getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[1024];
        long nextRound = 0;
        try {
            while (thread == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                if (now >= nextRound) {
                    nextRound = now + ROUND_MS;
                    for (String target : System.getProperty("tv.discovery", DEFAULT_TARGETS).split(",")) {
                        String[] hostPort = target.trim().split(":");
                        socket.send(new DatagramPacket(query, query.length,
                                InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1])));
                    }
                    for (Iterator<Map.Entry<DeviceInfo, Long>> it = seen.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<DeviceInfo, Long> entry = it.next();
                        if (now - entry.getValue() > 3 * ROUND_MS) {
                            it.remove();
                            handler.post(() -> listener.onDeviceLost(entry.getKey()));
                        }
                    }
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                if (answer.length == 3 && answer[0].equals("TV")) {
                    DeviceInfo info = DeviceInfo.of(packet.getAddress().getHostAddress(),
                            Integer.parseInt(answer[1]), URLDecoder.decode(answer[2], "UTF-8"));
                    if (seen.put(info, System.currentTimeMillis()) == null) {
                        handler.post(() -> listener.onDeviceFound(info));
                    }
                }
            }
        } catch (Exception e) {
            Log.w("Discoverer", "Discovery ended", e);
        } finally {
            socket.close();
            handler.post(listener::onDiscoveryStopped);
        }
    }

    public void stopDiscovery() {
        thread = null;
    }

    public void destroy() {
        stopDiscovery();
    }
}
