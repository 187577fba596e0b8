/*
 * Holds DLNA video items for a RecyclerView, adding them in batches, and shows each with a
 * thumbnail, title and duration taken from its resources. Separately, it keeps a map from folder
 * name to a stack of path parts. pushFolderPaths turns that map into a JSON array of slash-joined
 * paths and posts it to a media host. Taps go to the listener set with setListener, together with
 * the row's layout position.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.view.AvenirNextTextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.VideoItem;

public class DlnaVideoAdapter extends RecyclerView.Adapter<DlnaVideoAdapter.DlnaVideoViewHolder> {
    public static final String TAG = "DlnaVideoAdapter";
    private final Context context;
    private TrendingItemListener listener;
    private List<VideoItem> items;
    /**
     * Keyed by folder name, so putting the same name again replaces its earlier path stack.
     */
    private Map<String, Stack<String>> folderPaths;

    @Override
    public DlnaVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View dlnaVideoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dlnavideo, parent, false);
        return new DlnaVideoViewHolder(dlnaVideoView);
    }

    public DlnaVideoAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        folderPaths = new HashMap<>();
    }

    public void putFolderPaths(String folderName, Stack<String> paths) {
        this.folderPaths.put(folderName, paths);
    }

    public Set<String> getFolderNames() {
        return folderPaths.keySet();
    }

    public void setListener(TrendingItemListener listener) {
        this.listener = listener;
    }

    public void addItems(VideoItem... items) {
        // The inserted range starts at the old size. Example: with 4 items, adding 3 more notifies
        // positions 4 to 6.
        int currentLength = this.items.size();
        this.items.addAll(Arrays.asList(items));
        this.notifyItemRangeInserted(currentLength, items.length);
    }

    @Override
    public void onBindViewHolder(DlnaVideoViewHolder holder, int position) {
        VideoItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public VideoItem getItem(int position) {
        return items.get(position);
    }

    public void pushFolderPaths() throws IOException {
        // JSON array of "/part/part" strings, one per folder
        StringBuilder body = new StringBuilder("[");
        // HashMap values come in no fixed order, so the paths in the array may appear in any
        // order.
        for (Stack<String> folderPath : folderPaths.values()) {
            body.append('"');
            // A Stack iterates from bottom to top, so parts pushed "Videos" then "Films" give
            // "/Videos/Films".
            for (String part : folderPath) {
                // Backslashes are escaped before quotes. The other order would double the
                // backslash placed in front of each quote.
                body.append('/').append(part.replace("\\", "\\\\").replace("\"", "\\\""));
            }
            body.append("\",");
        }
        // Drops the trailing comma. With no folders, nothing follows the bracket and the body is
        // "[]".
        if (!folderPaths.isEmpty()) {
            body.deleteCharAt(body.length() - 1);
        }
        body.append(']');

        byte[] bytes = body.toString().getBytes();

        // The host comes from the remote.media.host system property, with a default when it is not
        // set.
        URL url = new URL(System.getProperty("remote.media.host", "https://media.example") + "/craft/saveVideoPaths");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            connection.setDoOutput(true);

            try (OutputStream os = connection.getOutputStream()) {
                os.write(bytes);
                os.flush();
            }

            // A non-200 answer is only logged. Network and I/O failures are thrown to the caller,
            // and the connection is closed either way.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Cannot push dlna roots: " + responseCode + ' ' + connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Declared inner rather than static, so each holder reads the adapter's context and listener.
     */
    public class DlnaVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AvenirNextTextView titleView;
        private AvenirNextTextView durationView;
        private ImageView imageView;

        public DlnaVideoViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.dlnavideo_image);
            titleView = itemView.findViewById(R.id.dlnavideo_title);
            durationView = itemView.findViewById(R.id.dlnavideo_duration);

            itemView.setOnClickListener(this);
        }

        public void bind(VideoItem item) {
            String thumbnailUrl = null;
            long duration = -1;

            // When there are several image resources, the last one wins. Only video resources that
            // have a duration set the duration.
            for (Res resource : item.getResources()) {
                String resourceType = resource.getProtocolInfo().getContentFormatMimeType().getType();

                if ("image".equals(resourceType)) {
                    thumbnailUrl = resource.getValue();
                } else if ("video".equals(resourceType)) {
                    String rawDuration = resource.getDuration();
                    if (rawDuration != null) {
                        // fromTimeString turns an H:MM:SS string into seconds, which the minute
                        // arithmetic below relies on.
                        duration = ModelUtil.fromTimeString(rawDuration);
                    }
                }
            }

            imageView.setAdjustViewBounds(true);
            imageView.setMinimumHeight((int) context.getResources().getDimension(R.dimen.dlna_cover_height));

            Glide.with(context)
                    .load(thumbnailUrl)
                    .apply(new RequestOptions().centerCrop())
                    .into(imageView);

            titleView.setText(item.getTitle());

            // -1 means no duration was found, so the view is hidden instead of showing zero.
            if (duration == -1) {
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setVisibility(View.VISIBLE);

                // Converts seconds to whole minutes, then splits them into hours and minutes.
                // Example: 5430 s is 90 minutes, shown as "1h30". Leftover seconds are dropped.
                long durationInMinutes = duration / 60;
                long hours = durationInMinutes / 60;
                long minutes = durationInMinutes % 60;

                String durationText = String.format(Locale.FRANCE, "%dh%02d", hours, minutes);
                durationView.setText(durationText);
            }
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getLayoutPosition());
        }
    }
}
