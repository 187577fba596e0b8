/*
 * Runs an HTTP server whose one context, /craft/saveVideoPaths, takes POSTed JSON string arrays:
 * parse() reads the body and each parsed list is appended to received. The reply is 200 with saved
 * true, 400 when parse throws IllegalArgumentException, or 405 for other methods.
 */
package standin.dlna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the media-paths endpoint (POST /craft/saveVideoPaths, a JSON array of folder path
 * strings): it checks the body, prints the paths and keeps each list received. The app reaches it
 * with -Dremote.media.host=http://HOST:PORT. Run: {@code mvn -B -ntp -o -q exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=standin.dlna.MediaPathsStandIn [-Dexec.args=PORT]}.
 */
public class MediaPathsStandIn {

    public final List<List<String>> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public MediaPathsStandIn(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/craft/saveVideoPaths", exchange -> {
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                try (InputStream in = exchange.getRequestBody()) {
                    List<String> paths = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    received.add(paths);
                    System.out.println("[media paths] saved " + paths);
                    status = 200;
                } catch (IllegalArgumentException e) {
                    System.out.println("[media paths] bad body: " + e.getMessage());
                    status = 400;
                }
            }
            byte[] body = (status == 200 ? "{\"saved\":true}" : "{\"saved\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    /** The base URL to give the app as remote.media.host. */
    public String baseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A JSON array of strings (with \" and \\ escapes). */
    static List<String> parse(String json) {
        String s = json.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) {
            throw new IllegalArgumentException("not an array: " + s);
        }
        List<String> values = new ArrayList<>();
        int i = 1;
        while (true) {
            while (i < s.length() - 1 && Character.isWhitespace(s.charAt(i))) i++;
            if (i == s.length() - 1) break;
            if (s.charAt(i) != '"') throw new IllegalArgumentException("not a string at " + i);
            StringBuilder value = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') c = s.charAt(i++);
                value.append(c);
            }
            values.add(value.toString());
            i++;
            while (Character.isWhitespace(s.charAt(i))) i++;
            if (s.charAt(i) == ',') i++;
            else if (i != s.length() - 1) throw new IllegalArgumentException("expected , at " + i);
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        MediaPathsStandIn server = new MediaPathsStandIn(System.getProperty("standin.host", "0.0.0.0"), port);
        System.out.println("[media paths] listening on port " + port + " (POST /craft/saveVideoPaths)");
        Thread.currentThread().join();
    }
}
