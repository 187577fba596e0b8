/*
 * Shows EPG genres as selectable chips, each with its name and the number of matching results. The
 * chip chosen through setSelectedPosition gets a highlighted background and white text. Genres
 * with zero results are faded and their count is hidden. Clicks and long clicks are forwarded to
 * the TrendingItemListener with the chip's position.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.model.EpgGenre;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter
{
    private List<EpgGenre> genres;
    private TrendingItemListener listener;
    private Context context;
    /**
     * -1 matches no position, so no genre starts highlighted.
     */
    private int selectedPosition = -1;

    public GenreAdapter(Context context, List<EpgGenre> genres, TrendingItemListener listener) {
        this.genres = genres;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg_genre, parent, false);
        return new GenreViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        EpgGenre genre = genres.get(i);

        GenreViewHolder holder = (GenreViewHolder) viewHolder;
        holder.genreName.setText(genre.getName());
        // String.valueOf is needed because passing a bare int to setText would be read as a string
        // resource id.
        holder.genreCount.setText(String.valueOf(genre.getResult()));

        if (selectedPosition == i) {
            holder.genreName.setBackground(context.getResources().getDrawable(R.drawable.epg_genre_selected));
        } else {
            holder.genreName.setBackground(context.getResources().getDrawable(R.drawable.epg_genre));
        }

        // A genre with no results stays listed but is faded to 35% opacity. Its count uses
        // INVISIBLE, which keeps the space, so chips do not change size.
        if (genre.getResult() == 0) {
            holder.genreName.setAlpha(0.35f);
            holder.genreCount.setVisibility(View.INVISIBLE);
        } else {
            holder.genreName.setAlpha(1f);
            holder.genreCount.setVisibility(View.VISIBLE);
        }

        // Text colour and background are set in both branches, so a recycled chip never keeps the
        // previous row's selected look.
        if (selectedPosition == i) {
            holder.genreName.setTextColor(context.getResources().getColor(android.R.color.white));
            holder.genreName.setBackground(context.getResources().getDrawable(R.drawable.epg_genre_selected));
        } else {
            holder.genreName.setTextColor(context.getResources().getColor(R.color.genre));
            holder.genreName.setBackground(context.getResources().getDrawable(R.drawable.epg_genre));
        }
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    /**
     * Only stores the index, so the caller must notify the adapter for chips to be redrawn.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        AvenirNextTextView genreName;
        AvenirNextTextView genreCount;
        private TrendingItemListener listener;

        public GenreViewHolder(View v, TrendingItemListener listener) {
            super(v);
            genreName = v.findViewById(R.id.genre);
            genreCount = v.findViewById(R.id.nbr);
            this.listener = listener;
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long click, so no click is delivered after it.
            listener.onItemLongClick(v);
            return true;
        }
    }
}
