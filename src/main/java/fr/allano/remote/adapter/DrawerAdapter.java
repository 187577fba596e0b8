/*
 * Feeds a drawer-style list of NamedCount entries. Each entry's name is the row label, and its
 * count is used as a drawable resource id for the row icon. Rows that fail isItemEnabled are faded
 * rather than hidden. That check reads the shared service's connection state, the device country
 * code and the activity's DLNA controller. setDlnaEnabled decides whether the list's last entry is
 * shown, and clicks reach the TrendingItemListener with the row's position.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.model.NamedCount;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter {
    private Context context;
    private TrendingItemListener listener;
    private List<NamedCount> items;
    /**
     * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private boolean showAll;
    private boolean alwaysEnabled;
    /**
     * Read once in the constructor, so a later change of country is not seen by this adapter.
     */
    private String countryCode;

    public DrawerAdapter(Context context, List<NamedCount> items, TrendingItemListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        countryCode = RemoteUtils.getCountryCode(this.context);
    }

    public DrawerAdapter(Context context, List<NamedCount> items, boolean alwaysEnabled, TrendingItemListener listener) {
        this(context, items, listener);
        this.alwaysEnabled = alwaysEnabled;
    }
    /**
     * Flips whether the final entry is counted, then redraws every row, which also reevaluates
     * each row's enabled state.
     */
    public void setDlnaEnabled(boolean showAll) {
        this.showAll = showAll;
        notifyDataSetChanged();
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
        return new DrawerViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DrawerViewHolder holder = (DrawerViewHolder) viewHolder;

        NamedCount item = items.get(i);
        Drawable icon = context.getResources().getDrawable(item.getCount());
        icon.setState(StateSet.WILD_CARD);

        // The tag holds the bound position as an Integer, so code that only has the view can find
        // the entry.
        holder.itemView.setTag(i);
        holder.title.setText(item.getName());
        holder.icon.setImageState(StateSet.WILD_CARD, false);
        holder.icon.setImageDrawable(context.getResources().getDrawable(item.getCount()));
        // Both the icon and the row carry the selected state, so their state-list drawables can
        // show the highlight.
        holder.icon.setSelected(selectedPosition == i);
        holder.itemView.setSelected(selectedPosition == i);

        // A disabled row is only faded to 30% opacity, and its click listener stays attached.
        boolean enabled = isItemEnabled(i);
        holder.title.setAlpha(enabled ? 1.0f : 0.3f);
        holder.icon.setAlpha(enabled ? 1.0f : 0.3f);
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // Without DLNA the last entry is dropped, so nine items give eight rows.
        if(!showAll) {
            count--;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Checks run in order, so positions 5 and 6 depend only on the country code, even while
     * disconnected. Position 7 also needs a connected service and at least one entry in the
     * activity's DLNA controller. It casts the context, so the adapter must then have been built
     * with a RemoteActivity.
     */
    private boolean isItemEnabled(int position) {
        if(alwaysEnabled) {
            return true;
        }
        if(position == 5 || position == 6) {
            return "fr".equalsIgnoreCase(countryCode);
        }
        else if(RemoteApplication.getService() == null ||
                RemoteApplication.getService().getConnectionState() != ClientListenerService.ConnectionState.CONNECTED) {
            return false;
        }
        else if(position == 7) {
            return ((RemoteActivity) context).getDlnaController().getItemCount() > 0;
        }
        return true;
    }

    public boolean isDlnaEnabled() {
        return showAll;
    }

    /**
     * Does not notify the view, so the caller must refresh the affected rows for the highlight to
     * move.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public static class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        AvenirNextTextView title;
        TrendingItemListener listener;

        public DrawerViewHolder(View v, TrendingItemListener listener) {
            super(v);
            icon = v.findViewById(R.id.icon);
            title = v.findViewById(R.id.title);
            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v);
            return true;
        }
    }
}
