/*
 * Binds application rows in a RecyclerView: a name, a logo and a faded look for suggestions, with
 * taps, long presses and drags passed to the listeners given at construction. Logos load in one of
 * three ways. An empty URL gets the placeholder, a URL on the media stream host loads plainly, and
 * any other URL first asks the box for a session id and sends it as a header. Because that answer
 * comes later, each holder records the URL it was last bound to, and a late load is dropped once
 * the holder's URL no longer matches.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import fr.allano.bboxapi.BboxApi;
import fr.allano.bboxapi.callback.SessionIdCallback;
import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.database.Application;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class ApplicationAdapter extends RecyclerView.Adapter<ApplicationAdapter.ApplicationViewHolder> {

  private static final String TAG = "ApplicationAdapter";
  private List<Application> applications;
  private Context context;
  private Handler handler;
  private TrendingItemListener listener;
  private View.OnDragListener dragListener;
  private RequestOptions glideOptions;

  public ApplicationAdapter(Context ctx, List<Application> applications, TrendingItemListener listener, View.OnDragListener dragListener) {
    this.applications = applications;
    this.listener = listener;
    this.dragListener = dragListener;
    this.context = ctx;
    // Handler on the main looper, so the session callbacks hand Glide and view work back to the UI
    // thread whatever thread they answer on.
    handler = new Handler(context.getMainLooper());
    // Shared by every load, so the placeholder shows while any logo is loading.
    glideOptions = new RequestOptions()
            .placeholder(R.drawable.ic_bg_sadcloud)
            .priority(Priority.IMMEDIATE);
  }

  @Override public ApplicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
    return new ApplicationViewHolder(itemView, listener, dragListener);
  }

  @Override public void onBindViewHolder(ApplicationViewHolder holder, int position) {
    Application application = applications.get(position);
    String thumbnailUrl = application.getLogoUrl();
    holder.nameView.setText(application.getAppName());
    // Recorded before any load starts, so a session answer for an earlier bind can see that this
    // holder has moved on.
    holder.logoUrl = thumbnailUrl;

    if (TextUtils.isEmpty(thumbnailUrl)) {
      Glide.with(context)
              .asDrawable()
              .load(R.drawable.ic_bg_sadcloud)
              .apply(glideOptions)
              .into(holder.iconView);
    } else if (thumbnailUrl.startsWith("http://stream.media.example")) {
      Glide.with(context)
              .asDrawable()
              .load(thumbnailUrl)
              .apply(glideOptions)
              .into(holder.iconView);
    } else {
      // Other logos need the box session id as a request header
      BboxApi.getInstance(false).requestSessionId(new SessionIdCallback() {
        // thumbnailUrl and holder are the values captured when this bind ran. A holder rebound
        // since then holds another logo URL, and its new row keeps its own icon.
        @Override public void onSuccess(String session) {
          handler.post(() -> loadWithSession(thumbnailUrl, session, holder));
        }

        @Override public void onFailure(Exception ignored) {
          handler.post(() -> loadPlaceholder(holder));
        }

        private void loadWithSession(String url, String session, ApplicationViewHolder holder) {
          // Example: the holder is bound to logo A, then recycled to logo B before the session
          // arrives. holder.logoUrl is now B, so the load of A is skipped.
          if (!url.equals(holder.logoUrl)) return;
          // LazyHeaders attaches the session id to this image request, so Glide sends it with the
          // download.
          GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                  .addHeader("x-sessionid", session)
                  .build());
          Glide.with(context)
                  .asDrawable()
                  .load(glideUrl)
                  .apply(glideOptions)
                  .into(holder.iconView);
        }

        private void loadPlaceholder(ApplicationViewHolder holder) {
          // Same guard as loadWithSession, so a failed lookup for an old row does not put the
          // placeholder over the current row's icon.
          if (!thumbnailUrl.equals(holder.logoUrl)) return;
          Glide.with(context)
                  .asDrawable()
                  .load(R.drawable.ic_bg_sadcloud)
                  .apply(glideOptions)
                  .into(holder.iconView);
        }
      });
    }

    // Suggestion
    if (application.isSuggestion()) {
      // Both branches set alpha because holders are reused, and a row that once showed a
      // suggestion would otherwise stay faded.
      holder.mainLayout.setAlpha(0.35f);
    } else {
      holder.mainLayout.setAlpha(1f);
    }
  }

  @Override public int getItemCount() {
    return applications.size();
  }

  public static class ApplicationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener {
    AvenirNextTextView nameView;
    ImageView iconView;
    LinearLayout mainLayout;
    // The logo URL of the row bound last, which a session lookup's late answer checks
    String logoUrl;
    private TrendingItemListener listener;
    View.OnDragListener dragListener;

    public ApplicationViewHolder(View itemView, TrendingItemListener listener, View.OnDragListener dragListener) {
      super(itemView);
      this.listener = listener;
      this.dragListener = dragListener;
      mainLayout = itemView.findViewById(R.id.main_layout);
      nameView = itemView.findViewById(R.id.name);
      iconView = itemView.findViewById(R.id.icone);
      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
      itemView.setOnDragListener(dragListener);
    }

    @Override public void onClick(View view) {
      // Reports the row's position as currently laid out on screen.
      listener.onItemClick(view, getLayoutPosition());
    }

    @Override
    public boolean onLongClick(View view) {
      listener.onItemLongClick(view);
      return true;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
      dragListener.onDrag(view, event);
      // Returning false tells the framework this view wants no further events for the drag.
      return false;
    }
  }
}
