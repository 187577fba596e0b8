/*
 * Builds a folder tree from a library file of "folder/path|title|duration|protocolInfo" lines.
 * Each folder is created on first use with ids c1, c2, and so on, and items get ids i1, i2, and so
 * on. Browse and search then read that tree by id.
 */
package standin.dlna;

import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in data for a UPnP media server (ContentDirectory): a folder tree read from a library file
 * (lines "folder/path|title|duration|protocolInfo"), browsed and searched like a real server does.
 * Each item has its media resource and a thumbnail resource, both on the stand-in's HTTP server.
 */
public class Library {

    private static final Pattern TITLE_CONTAINS = Pattern.compile("dc:title\\s+contains\\s+\"([^\"]*)\"");

    private final Map<String, Container> containers = new LinkedHashMap<>();
    private final Map<String, DIDLObject> objects = new LinkedHashMap<>();

    public Library(Path file, String mediaBaseUrl) throws IOException {
        Container root = new Container("0", "-1", "Root", "stand-in", new DIDLObject.Class("object.container"), 0);
        containers.put("0", root);
        objects.put("0", root);
        int itemCount = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|");
            Container folder = folder(parts[0]);
            String id = "i" + (++itemCount);
            ProtocolInfo protocolInfo = new ProtocolInfo(parts[3]);
            Res media = new Res(protocolInfo, null, mediaBaseUrl + "/media/" + id);
            media.setDuration(parts[2]);
            Res thumbnail = new Res(new ProtocolInfo("http-get:*:image/png:DLNA.ORG_PN=PNG_TN"), null, mediaBaseUrl + "/thumb/" + id + ".png");
            Item item = protocolInfo.getContentFormat().startsWith("video")
                    ? new VideoItem(id, folder.getId(), parts[1], "stand-in", media, thumbnail)
                    : new AudioItem(id, folder.getId(), parts[1], "stand-in", media, thumbnail);
            folder.addItem(item);
            folder.setChildCount(folder.getChildCount() + 1);
            objects.put(id, item);
        }
    }

    private Container folder(String path) {
        Container parent = containers.get("0");
        String key = "";
        for (String name : path.split("/")) {
            key = key + "/" + name;
            Container folder = containers.get(key);
            if (folder == null) {
                folder = new Container("c" + containers.size(), parent.getId(), name, "stand-in", new DIDLObject.Class("object.container.storageFolder"), 0);
                containers.put(key, folder);
                objects.put(folder.getId(), folder);
                parent.addContainer(folder);
                parent.setChildCount(parent.getChildCount() + 1);
            }
            parent = folder;
        }
        return parent;
    }

    /**
     * The direct children of a folder, or the object itself when metadata is asked; null when the
     * id is unknown.
     */
    public DIDLContent browse(String objectId, boolean metadata) {
        DIDLObject object = objects.get(objectId);
        if (object == null) {
            return null;
        }
        DIDLContent didl = new DIDLContent();
        if (metadata) {
            if (object instanceof Container) {
                didl.addContainer((Container) object);
            } else {
                didl.addItem((Item) object);
            }
        } else if (object instanceof Container) {
            for (Container child : ((Container) object).getContainers()) {
                didl.addContainer(child);
            }
            for (Item child : ((Container) object).getItems()) {
                didl.addItem(child);
            }
        }
        return didl;
    }

    /**
     * The items under a folder (at any depth) whose title contains the searched text, without
     * regard to case. The criteria may be UPnP's ("dc:title contains \"x\"", "*" for all) or a
     * plain text.
     */
    public DIDLContent search(String containerId, String criteria) {
        DIDLObject object = objects.get(containerId);
        if (!(object instanceof Container)) {
            return null;
        }
        // Only a dc:title contains clause, "*" or plain text is understood here. Other clauses
        // next to a title clause are ignored, and an expression without one is matched as plain
        // title text, unlike the UPnP search grammar, which combines class, property and boolean
        // terms.
        String text = criteria.trim();
        Matcher matcher = TITLE_CONTAINS.matcher(criteria);
        if (matcher.find()) {
            text = matcher.group(1);
        } else if ("*".equals(text)) {
            text = "";
        }
        List<Item> found = new ArrayList<>();
        collect((Container) object, text.toLowerCase(Locale.ROOT), found);
        DIDLContent didl = new DIDLContent();
        for (Item item : found) {
            didl.addItem(item);
        }
        return didl;
    }

    private void collect(Container folder, String text, List<Item> found) {
        for (Item item : folder.getItems()) {
            if (item.getTitle().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(item);
            }
        }
        for (Container child : folder.getContainers()) {
            collect(child, text, found);
        }
    }

    public DIDLObject find(String id) {
        return objects.get(id);
    }
}
