/*
 * Runs on an AsyncTask background thread and walks the server's folder tree depth first. Each
 * Browse is waited on with get(), so only one request is outstanding at a time. Folder results
 * cross to the UI thread through publishProgress and onProgressUpdate, which add them to the
 * adapter. Each folder's title path is recorded in the adapter before its videos are published.
 */
package fr.allano.remote.dlna;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import fr.allano.remote.adapter.DlnaVideoAdapter;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

/**
 * Browses a media server's ContentDirectory from its root ("0"), folder by folder. The video items
 * of each folder are added to the adapter as soon as that folder is read, the folders holding
 * videos are recorded with their title path, and the paths are pushed once the whole tree is read.
 */
public class DlnaLoadTask extends AsyncTask<Void, VideoItem, Void> {
    public static final String TAG = "DlnaLoadTask";

    /**
     * Video MIME types that the TV's player reads (the third column of a resource's protocolInfo).
     */
    public static final Set<String> videoMimeTypes = new HashSet<>(Arrays.asList(
            "video/mp4", "video/x-matroska", "video/mpeg", "video/MP2T", "video/vnd.dlna.mpeg-tts",
            "video/avi", "video/x-msvideo", "video/quicktime", "video/webm", "video/3gpp",
            "video/x-flv", "video/x-ms-wmv"));

    /**
     * DLNA profiles (DLNA.ORG_PN) played without transcoding.
     */
    public static final Set<DLNAProfiles> videoFormats = new HashSet<>(Arrays.asList(
            DLNAProfiles.AVC_MP4_MP_SD_AAC_MULT5, DLNAProfiles.AVC_MP4_MP_HD_720p_AAC,
            DLNAProfiles.AVC_MP4_MP_HD_1080i_AAC, DLNAProfiles.AVC_MP4_HP_HD_AAC,
            DLNAProfiles.AVC_TS_HD_50_AC3, DLNAProfiles.AVC_TS_HD_50_AC3_ISO,
            DLNAProfiles.MPEG_PS_PAL, DLNAProfiles.MPEG_PS_NTSC, DLNAProfiles.MPEG_TS_SD_EU_ISO,
            DLNAProfiles.MPEG_TS_HD_NA_ISO, DLNAProfiles.MPEG4_P2_MP4_SP_AAC));

    private final UpnpService upnpService;
    private final RemoteDevice device;
    private final DlnaVideoAdapter adapter;

    /**
     * The activity is the caller's; the task needs nothing from it.
     */
    public DlnaLoadTask(Activity activity, UpnpService upnpService, RemoteDevice device, DlnaVideoAdapter adapter) {
        this.upnpService = upnpService;
        this.device = device;
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With no ContentDirectory service the task returns at once, so no items are added and no
        // folder paths are pushed.
        RemoteService contentDirectory = device.findService(new UDAServiceType("ContentDirectory"));
        if (contentDirectory == null) {
            Log.w(TAG, "No ContentDirectory on " + device.getDetails().getFriendlyName());
            return null;
        }

        // Starts at the root id "0" with an empty path, so videos found directly in the root are
        // recorded with an empty path.
        browse(contentDirectory, "0", new Stack<String>());

        try {
            adapter.pushFolderPaths();
        } catch (IOException e) {
            Log.e(TAG, "Cannot push folder paths", e);
        }
        return null;
    }

    private void browse(RemoteService contentDirectory, final String folderId, final Stack<String> path) {
        // The callback only collects subfolders; the recursion waits until the browse has
        // returned, so nested requests never start from inside the callback.
        final List<Container> folders = new ArrayList<>();

        Browse browse = new Browse(contentDirectory, folderId, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                folders.addAll(didl.getContainers());

                List<VideoItem> videos = new ArrayList<>();
                for (Item item : didl.getItems()) {
                    // An item must be both a VideoItem and carry a listed MIME type, so a
                    // VideoItem whose resources are all, say, "video/ogg" is left out.
                    if (item instanceof VideoItem && isVideo(item)) {
                        videos.add((VideoItem) item);
                    }
                }
                if (!videos.isEmpty()) {
                    adapter.putFolderPaths(folderId, path);
                    publishProgress(videos.toArray(new VideoItem[videos.size()]));
                }
            }

            @Override
            public void updateStatus(Status status) {
                Log.v(TAG, "Browse " + folderId + ": " + status);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Cannot browse " + folderId + ": " + defaultMsg, invocation.getFailure());
            }
        };

        try {
            // Blocks until the browse completes. On an exception this folder's subfolders are
            // skipped, but the caller still goes on with this folder's siblings.
            upnpService.getControlPoint().execute(browse).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Browse error", e);
            return;
        }

        for (Container folder : folders) {
            // Each child gets its own copy of the path plus its title, so siblings never share a
            // stack: under path [Films], child "Action" gets [Films, Action] while path stays
            // [Films].
            Stack<String> folderPath = new Stack<>();
            folderPath.addAll(path);
            folderPath.push(folder.getTitle());
            browse(contentDirectory, folder.getId(), folderPath);
        }
    }

    /**
     * An item is a video when one of its resources has a listed video MIME type.
     */
    private static boolean isVideo(Item item) {
        for (Res resource : item.getResources()) {
            // The content format is the MIME type from the resource's protocolInfo, and the lookup
            // is an exact, case-sensitive match: "video/mp4" passes, "video/MP4" does not.
            if (videoMimeTypes.contains(resource.getProtocolInfo().getContentFormat())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(VideoItem... videos) {
        // Runs on the UI thread with one folder's batch of videos for each publishProgress call.
        adapter.addItems(videos);
    }
}
