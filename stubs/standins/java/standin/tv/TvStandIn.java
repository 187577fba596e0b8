// Stand-in for a TV box that the phone app remotes: it speaks the line protocol of the TV remote
// library replacement (stubs/java/com/google/android/tv/support/remote), answers discovery, asks
// for a 4-character pairing code that it prints, prints every key event, intent, text edit and
// voice start it receives, and sends keyboard / completion / voice events back.
//
// Run: mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.tv.TvStandIn
// System properties: tv.name (the TV's name, default "Living room TV"), tv.host (default
// 127.0.0.1), tv.port (TCP port, default 6467), tv.discovery.port (UDP port, default 6466).
// Commands on stdin: ime <hint> | hide | completions <a>,<b>,... | voice-level <n> | voice-stop |
// drop (closes the connections) | quit.
package standin.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvStandIn {

    private static final String CODE_CHARS = "0123456789ABCDEF";

    private final String name;
    private final String host;
    private final int wantedTcpPort;
    private final int wantedUdpPort;
    private final List<String> received = new ArrayList<>();
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final Set<String> pairedClients = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private DatagramSocket discovery;
    private volatile String pairingCode;

    // The TV's editor: its text, selection and composing region (-1 when none).
    private final StringBuilder text = new StringBuilder();
    private int selStart, selEnd, composeStart = -1, composeEnd = -1;

    public TvStandIn(String name, String host, int tcpPort, int udpPort) {
        this.name = name;
        this.host = host;
        this.wantedTcpPort = tcpPort;
        this.wantedUdpPort = udpPort;
    }

    public static void main(String[] args) throws IOException {
        TvStandIn tv = new TvStandIn(System.getProperty("tv.name", "Living room TV"),
                System.getProperty("tv.host", "127.0.0.1"),
                Integer.getInteger("tv.port", 6467), Integer.getInteger("tv.discovery.port", 6466));
        tv.start();
        System.out.println("TV \"" + tv.name + "\" on " + tv.host + ", TCP port " + tv.getTcpPort()
                + ", discovery UDP port " + tv.getUdpPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] command = line.trim().split(" ", 2);
            String arg = command.length > 1 ? command[1] : "";
            switch (command[0]) {
                case "ime": tv.showIme(arg); break;
                case "hide": tv.hideIme(); break;
                case "completions": tv.sendCompletions(arg.split(",")); break;
                case "voice-level": tv.sendVoiceLevel(Integer.parseInt(arg)); break;
                case "voice-stop": tv.stopVoice(); break;
                case "drop": tv.dropConnections(); break;
                case "": break;
                default: System.out.println("commands: ime <hint> | hide | completions a,b | voice-level <n> | voice-stop | drop | quit");
            }
        }
        tv.stop();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(host, wantedTcpPort));
        discovery = new DatagramSocket(new InetSocketAddress(host, wantedUdpPort));
        new Thread(this::acceptLoop, "TV accept").start();
        new Thread(this::discoveryLoop, "TV discovery").start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        discovery.close();
        dropConnections();
    }

    public int getTcpPort() {
        return server.getLocalPort();
    }

    public int getUdpPort() {
        return discovery.getLocalPort();
    }

    /** The code the TV printed for the pairing in progress, or null. */
    public String getPairingCode() {
        return pairingCode;
    }

    /** Everything the TV has printed about what it received, in order. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMs for a printed line equal to line; true when it came. */
    public boolean awaitReceived(String line, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (!received.contains(line)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
            return true;
        }
    }

    public synchronized void showIme(String hint) {
        broadcast("SHOW_IME 1 6 " + encode(hint) + " " + encode(text) + " " + selStart + " " + selEnd);
    }

    public void hideIme() {
        broadcast("HIDE_IME");
    }

    public void sendCompletions(String... completions) {
        StringBuilder line = new StringBuilder("COMPLETIONS");
        for (String completion : completions) {
            line.append(' ').append(encode(completion));
        }
        broadcast(line.toString());
    }

    public void sendVoiceLevel(int level) {
        broadcast("VOICE_LEVEL " + level);
    }

    public void stopVoice() {
        broadcast("VOICE_STOP");
    }

    public void dropConnections() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void print(String line) {
        System.out.println("[" + name + "] " + line);
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
    }

    private void broadcast(String line) {
        for (PrintWriter client : clients) {
            client.println(line);
        }
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[256];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("DISCOVER")) {
                    byte[] answer = ("TV " + getTcpPort() + " " + encode(name)).getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                new Thread(() -> serve(socket), "TV client").start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String clientId = null;
            String clientName = null;
            String line;
            while ((line = in.readLine()) != null) {
                String[] m = line.split(" ", -1);
                if (clientId == null || !clients.contains(out)) {
                    // Before pairing only HELLO, SECRET and CANCEL are taken.
                    if (m[0].equals("HELLO")) {
                        clientId = m[1];
                        clientName = decode(m[2]);
                        if (pairedClients.contains(clientId)) {
                            accept(out, clientName);
                        } else {
                            pairingCode = newCode();
                            print("pairing code for " + clientName + ": " + pairingCode);
                            out.println("PAIR");
                        }
                    } else if (m[0].equals("SECRET") && clientId != null) {
                        String secret = decode(m[1]);
                        if (secret.equals(pairingCode)) {
                            pairedClients.add(clientId);
                            pairingCode = null;
                            accept(out, clientName);
                        } else {
                            print("pairing refused: got " + secret);
                            out.println("REFUSED");
                            break;
                        }
                    } else if (m[0].equals("CANCEL")) {
                        print("pairing cancelled");
                        pairingCode = null;
                        break;
                    }
                } else {
                    handle(out, m);
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            clients.remove(out);
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void accept(PrintWriter out, String clientName) {
        print("connected: " + clientName);
        clients.add(out);
        out.println("OK");
    }

    private String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return code.toString();
    }

    private synchronized void handle(PrintWriter out, String[] m) {
        switch (m[0]) {
            case "KEY":
                print("key " + m[1] + (m[2].equals("0") ? " down" : " up"));
                break;
            case "INTENT":
                print("intent " + decode(m[1]));
                break;
            case "INTERACTIVE":
                print("interactive " + m[1]);
                break;
            case "CONFIGURE":
                print("configure");
                out.println("CONFIGURED");
                break;
            case "VOICE":
                print("voice start");
                out.println("VOICE_START");
                break;
            case "BATCH_BEGIN":
            case "BATCH_END":
                print(m[0].toLowerCase());
                break;
            case "CURSOR_UPDATES":
                print("cursor updates " + m[1]);
                break;
            case "ACTION":
                print("editor action " + m[1]);
                break;
            case "COMMIT":
            case "COMPLETION":
                replace(decode(m[2]), false);
                print(m[0].toLowerCase() + " \"" + decode(m[2]) + "\" -> text \"" + text + "\"");
                break;
            case "COMPOSE":
                replace(decode(m[2]), true);
                print("compose \"" + decode(m[2]) + "\" -> text \"" + text + "\"");
                break;
            case "FINISH_COMPOSING":
                composeStart = composeEnd = -1;
                print("finish composing -> text \"" + text + "\"");
                break;
            case "DELETE": {
                int after = Math.min(Integer.parseInt(m[2]), text.length() - selEnd);
                text.delete(selEnd, selEnd + after);
                int before = Math.min(Integer.parseInt(m[1]), selStart);
                text.delete(selStart - before, selStart);
                selStart -= before;
                selEnd -= before;
                composeStart = composeEnd = -1;
                print("delete " + m[1] + " " + m[2] + " -> text \"" + text + "\"");
                break;
            }
            case "QUERY":
                out.println("ANSWER " + m[1] + " " + answer(m));
                break;
            default:
                print("unknown message " + String.join(" ", m));
        }
    }

    /** Puts t in place of the composing region, or else of the selection; the cursor goes after it. */
    private void replace(String t, boolean composing) {
        int start = composeStart >= 0 ? composeStart : selStart;
        int end = composeStart >= 0 ? composeEnd : selEnd;
        text.replace(start, end, t);
        selStart = selEnd = start + t.length();
        composeStart = composing ? start : -1;
        composeEnd = composing ? selEnd : -1;
    }

    private String answer(String[] m) {
        switch (m[2]) {
            case "CAPS":
                String before = text.substring(0, selStart).trim();
                return String.valueOf(before.isEmpty() || before.endsWith(".") ? Integer.parseInt(m[3]) : 0);
            case "BEFORE":
                return encode(text.substring(Math.max(0, selStart - Integer.parseInt(m[3])), selStart));
            case "AFTER":
                return encode(text.substring(selEnd, Math.min(text.length(), selEnd + Integer.parseInt(m[3]))));
            case "SELECTED":
                return selStart == selEnd ? "-" : encode(text.substring(selStart, selEnd));
            default:
                return encode(text) + " " + selStart + " " + selEnd;
        }
    }

    private static String encode(CharSequence text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
