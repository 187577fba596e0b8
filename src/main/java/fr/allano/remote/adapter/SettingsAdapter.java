/*
 * Renders settings rows from EpgItem entries: a title, an optional subtitle, an optional switch
 * and an optional click action. Bind rewrites each part of the row, because recycled views keep
 * the listeners and visibility of the entry they showed before. Spacing between rows is set in
 * code, and the last row has no bottom margin.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.model.EpgItem;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {
    private static final String TAG = "SettingsAdapter";

    private List<EpgItem> settings;
    private Context context;

    public SettingsAdapter(Context context,  List<EpgItem> settings) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings, parent, false);
        return new SettingsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SettingsViewHolder holder = (SettingsViewHolder) viewHolder;

        EpgItem item = settings.get(i);
        holder.title.setText(item.getTitle());

        // A null subtitle is hidden with GONE so the title takes the space, while an empty string
        // still shows the view.
        if(item.getSubtitle() != null) {
            holder.subtitle.setText(item.getSubtitle());
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // The previous item's listener is dropped first, so setting this item's state does not
        // change that item's setting.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(item.isEnabled());

        // isChecked decides whether the switch is shown at all, while isEnabled gives its on or
        // off state.
        if(item.isChecked()) {
            holder.toggle.setOnCheckedChangeListener(item.getCheckedListener());
            holder.toggle.setVisibility(View.VISIBLE);
        } else {
            // A hidden switch keeps no listener, so the item's callback is only reachable from a
            // visible switch.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 10);

        // The last row gets no bottom margin. Every other row gets 15dp, converted to pixels with
        // the screen density, for example 30 pixels at density 2.0.
        if(i == getItemCount() - 1) {
            params.setMargins(0, 0, 0, 0);
            holder.layout.setLayoutParams(params);
        } else {
            params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()));
            holder.layout.setLayoutParams(params);
        }

        // A row without a click action is made non-interactive for touch and focus.
        if(item.getClickListener() == null) {
            holder.layout.setFocusable(false);
            holder.layout.setClickable(false);
            holder.layout.setFocusableInTouchMode(false);
        } else {
            // Focusable as well as clickable, so rows with an action can be reached by D-pad or
            // keyboard as well as by touch.
            holder.layout.setFocusable(true);
            holder.layout.setClickable(true);
            holder.layout.setOnClickListener(item.getClickListener());
        }
    }

    @Override
    public int getItemCount() {
        return settings.size();
    }

    public static class SettingsViewHolder extends RecyclerView.ViewHolder {
        AvenirNextTextView title;
        AvenirNextTextView subtitle;
        SwitchCompat toggle;
        RelativeLayout layout;

        public SettingsViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);
            toggle = v.findViewById(R.id.switch_setting);
            layout = v.findViewById(R.id.main_layout);
        }
    }
}
