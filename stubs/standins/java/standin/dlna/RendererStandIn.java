/*
 * Registers a MediaRenderer:1 device whose AVTransport service takes SetAVTransportURI and Play,
 * keeping each call in calls and the last URI and metadata.
 */
package standin.dlna;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TV's media renderer (a MediaRenderer:1 device with an AVTransport service that
 * takes SetAVTransportURI and Play): it prints and keeps what it is given. Its host is the host it
 * runs on, so it runs where the TV stand-in runs. Run: {@code mvn -B -ntp -o -q exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=standin.dlna.RendererStandIn [-Dexec.args=NAME]}.
 */
public class RendererStandIn {

    public final LocalDevice device;
    public final AVTransport transport = new AVTransport();
    private final UpnpService upnpService;

    public RendererStandIn(UpnpService upnpService, String name) throws Exception {
        this.upnpService = upnpService;
        device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("stand-in")),
                StandIns.bind(AVTransport.class, transport));
        upnpService.getRegistry().addDevice(device);
    }

    public void stop() {
        upnpService.getRegistry().removeDevice(device);
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("AVTransport"), serviceType = @UpnpServiceType(value = "AVTransport", version = 1))
    @UpnpStateVariables({
            @UpnpStateVariable(name = "A_ARG_TYPE_InstanceID", datatype = "ui4", sendEvents = false),
            @UpnpStateVariable(name = "AVTransportURI", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "AVTransportURIMetaData", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "TransportPlaySpeed", datatype = "string", sendEvents = false)
    })
    public static class AVTransport {

        /** Every call received, in order: "SetAVTransportURI uri metadata", "Play speed". */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile String uri;
        public volatile String metadata;

        @UpnpAction(name = "SetAVTransportURI")
        public void setAVTransportURI(
                @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes instanceId,
                @UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") String currentUri,
                @UpnpInputArgument(name = "CurrentURIMetaData", stateVariable = "AVTransportURIMetaData") String currentUriMetaData) {
            uri = currentUri;
            metadata = currentUriMetaData;
            calls.add("SetAVTransportURI " + currentUri + " " + currentUriMetaData);
            System.out.println("[renderer] SetAVTransportURI " + currentUri);
            System.out.println("[renderer] metadata " + currentUriMetaData);
        }

        @UpnpAction(name = "Play")
        public void play(
                @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes instanceId,
                @UpnpInputArgument(name = "Speed", stateVariable = "TransportPlaySpeed") String speed) {
            // Play neither fetches nor plays the URI and keeps no transport state, and InstanceID
            // is ignored by both actions, unlike an AVTransport service under the UPnP standard,
            // which starts playing the set URI for that instance.
            calls.add("Play " + speed);
            System.out.println("[renderer] Play " + uri + " at speed " + speed);
        }
    }

    public static void main(String[] args) throws Exception {
        UpnpService upnpService = StandIns.startUpnp();
        String name = args.length > 0 ? args[0] : "Stand-in TV renderer";
        RendererStandIn renderer = new RendererStandIn(upnpService, name);
        System.out.println("[renderer] " + name + " at " + StandIns.descriptorUrl(upnpService, renderer.device));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            renderer.stop();
            upnpService.shutdown();
        }));
        Thread.currentThread().join();
    }
}
