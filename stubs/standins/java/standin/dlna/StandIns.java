package standin.dlna;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.model.state.StateVariableAccessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import javax.imageio.ImageIO;

/**
 * Shared parts of the UPnP stand-ins (media server, renderer): the jupnp stack they run on, the
 * binding of a service class to a given instance, the address they answer on, plain PNG art.
 */
public final class StandIns {

    private StandIns() {
    }

    /** A started jupnp stack (Jetty transport, ephemeral ports). */
    public static UpnpService startUpnp() {
        UpnpService upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
            @Override
            public StreamClient createStreamClient() {
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(), networkAddressFactory.getStreamListenPort()));
            }
        });
        upnpService.startup();
        return upnpService;
    }

    /**
     * The service that the annotations of {@code type} describe, less the actions named in
     * {@code leftOut}, run by {@code implementation}.
     */
    @SuppressWarnings("unchecked")
    public static <T> LocalService<T> bind(Class<T> type, final T implementation, final String... leftOut) {
        LocalService<T> service = new AnnotationLocalServiceBinder() {
            @Override
            protected Map<Action, ActionExecutor> readActions(Class<?> clazz, Map<StateVariable, StateVariableAccessor> stateVariables,
                                                             Set<Class> stringConvertibleTypes) {
                Map<Action, ActionExecutor> actions = super.readActions(clazz, stateVariables, stringConvertibleTypes);
                actions.keySet().removeIf(action -> Arrays.asList(leftOut).contains(action.getName()));
                return actions;
            }
        }.read(type);
        service.setManager(new DefaultServiceManager<T>(service, type) {
            @Override
            protected T createServiceInstance() {
                return implementation;
            }
        });
        return service;
    }

    /**
     * A Jetty server of its own for each stack (jupnp 2.7's Jetty adapter is one shared server
     * that opens no connector), listening where the stack binds.
     */
    static class JettyContainer implements ServletContainerAdapter {
        private final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public void registerServlet(String contextPath, Servlet servlet) {
            if (server.getHandler() != null) {
                return;
            }
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && !contextPath.isEmpty()) {
                handler.setContextPath(contextPath);
            }
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            handler.addServlet(holder, "/*");
            server.setHandler(handler);
        }

        @Override
        public void startIfNotRunning() {
            if (!server.isStarted() && !server.isStarting()) {
                try {
                    server.start();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void stopIfRunning() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first address and port of the stack's HTTP server. */
    public static NetworkAddress streamAddress(UpnpService upnpService) throws Exception {
        List<NetworkAddress> addresses = upnpService.getRouter().getActiveStreamServers(null);
        if (addresses.isEmpty()) {
            throw new IllegalStateException("No network for UPnP on " + System.getProperty("org.jupnp.network.useInterfaces", "any interface")
                    + ": create the test LAN with scripts/lan.sh (as root)");
        }
        return addresses.get(0);
    }

    /** Where a local device's description is read, as its SSDP announcement gives it. */
    public static URL descriptorUrl(UpnpService upnpService, LocalDevice device) throws Exception {
        NetworkAddress address = streamAddress(upnpService);
        return new URL("http", address.getAddress().getHostAddress(), address.getPort(),
                upnpService.getConfiguration().getNamespace().getDescriptorPathString(device));
    }

    /** A square PNG of one colour. */
    public static byte[] png(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
