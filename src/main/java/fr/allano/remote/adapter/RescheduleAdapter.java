/*
 * Lists Reschedule entries as French text giving the full date and time of each showing. Each
 * entry's date string is parsed with the shared ISO 8601 format from RemoteUtils. It is then
 * reformatted with French locale rules.
 */
package fr.allano.remote.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.bboxapi.model.Reschedule;
import fr.allano.remote.R;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RescheduleAdapter extends RecyclerView.Adapter {
    private static final String TAG = "RescheduleAdapter";

    /**
     * FULL style spells out the weekday, day, month name and year in French.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.FRANCE);
    private final List<Reschedule> reschedules;

    public RescheduleAdapter(List<Reschedule> reschedules) {
        this.reschedules = reschedules;
    }

    @Override
    public RescheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reschedule, parent, false);
        return new RescheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RescheduleViewHolder holder = (RescheduleViewHolder) viewHolder;

        Reschedule reschedule = reschedules.get(i);

        StringBuilder sb = new StringBuilder();

        String date = reschedule.getDate();

        try {
            Calendar cal = Calendar.getInstance();
            // The date is expected in ISO 8601. If parsing fails, the error is logged and the text
            // is cleared.
            cal.setTime(RemoteUtils.isoDateFormat.parse(date));

            // The time follows " à " in French hour style, so a showing at 21:05 ends with " à
            // 21h05" after the full date.
            sb.append(dateFormat.format(cal.getTime()))
                    .append(" \u00e0 ")
                    .append(String.format(Locale.FRANCE, "%02dh%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        } catch(ParseException e) {
            Log.e(TAG, "Cannot parse ISO 8601 date format: " + date, e);
        }
        // Set after the try in both outcomes, so a recycled row is always overwritten.
        holder.text.setText(sb.toString());
    }

    @Override
    public int getItemCount() {
        return reschedules.size();
    }

    public static class RescheduleViewHolder extends RecyclerView.ViewHolder {
        AvenirNextTextView text;

        public RescheduleViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.reschedule);
        }
    }
}
