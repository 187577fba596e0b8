package standins.dlna;

import com.sun.net.httpserver.HttpServer;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.DIDLObject;

import java.awt.Color;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Stand-in for a UPnP media server on the network (a MediaServer:1 device with a ContentDirectory
 * over the folders and videos of a library file), plus the small HTTP server that serves its media
 * and thumbnails. Run: {@code mvn -B -ntp -o -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=standins.dlna.MediaServerStandIn [-Dexec.args="NAME [nosearch]"]}.
 */
public class MediaServerStandIn {

    public static final String LIBRARY = System.getProperty("dlna.library", "stubs/standins/data/dlna-library.txt");

    public final LocalDevice device;
    public final Library library;
    public final ContentDirectoryStandIn contentDirectory;
    private final UpnpService upnpService;
    private final HttpServer http;

    public MediaServerStandIn(UpnpService upnpService, String name, boolean searchable, Path libraryFile) throws Exception {
        this.upnpService = upnpService;
        String host = StandIns.streamAddress(upnpService).getAddress().getHostAddress();
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        library = new Library(libraryFile, "http://" + host + ":" + http.getAddress().getPort());
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
            DIDLObject object = library.find(id);
            byte[] body;
            if (object == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else if (path.startsWith("/thumb/")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                body = StandIns.png(new Color(Math.abs(object.getTitle().hashCode()) & 0x7f7f7f), 96);
            } else {
                exchange.getResponseHeaders().add("Content-Type", object.getFirstResource().getProtocolInfo().getContentFormat());
                body = ("stand-in media: " + object.getTitle() + "\n").getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("[media server] GET " + path);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        contentDirectory = new ContentDirectoryStandIn(library);
        LocalService<ContentDirectoryStandIn> service = searchable
                ? StandIns.bind(ContentDirectoryStandIn.class, contentDirectory)
                : StandIns.bind(ContentDirectoryStandIn.class, contentDirectory, "Search");
        Icon icon = new Icon("image/png", 48, 48, 24, "icon.png", StandIns.png(new Color(0x2e7d32), 48));
        device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(name, new ManufacturerDetails("stand-in")),
                icon,
                service);
        upnpService.getRegistry().addDevice(device);
    }

    /** Where its description is read, as its SSDP announcement gives it. */
    public URL descriptorUrl() throws Exception {
        return StandIns.descriptorUrl(upnpService, device);
    }

    public void stop() {
        upnpService.getRegistry().removeDevice(device);
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpnpService upnpService = StandIns.startUpnp();
        String name = args.length > 0 ? args[0] : "Stand-in media server";
        boolean searchable = !(args.length > 1 && "nosearch".equals(args[1]));
        MediaServerStandIn server = new MediaServerStandIn(upnpService, name, searchable, Paths.get(LIBRARY));
        System.out.println("[media server] " + name + (searchable ? " (Browse, Search)" : " (Browse)")
                + " at " + server.descriptorUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            upnpService.shutdown();
        }));
        Thread.currentThread().join();
    }
}
