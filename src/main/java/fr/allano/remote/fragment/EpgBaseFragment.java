/*
 * Shows a list of EPG channel programs with a genre filter panel, and leaves the actual query to
 * subclasses through loadEpg. onViewCreated calls refresh, which shows the spinner and either
 * starts EpgInitializer, waits for it, or calls loadEpg at once; onInitialized calls loadEpg once
 * the wait ends. Subclasses pass the result to showChannels, which refills the shared channels
 * list and switches between list, spinner and error views. Genre taps, filterByText and
 * clearFilter change selectedGenre and textFilter, which loadEpg reads, and then load again. The
 * genre panel opens and closes by animating the list's top margin, and filterOpen records which
 * state it is in.
 */
package fr.allano.remote.fragment;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.EpgAdapter;
import fr.allano.remote.adapter.GenreAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.model.EpgGenre;
import fr.allano.remote.fragment.epg.ChannelCallback;
import fr.allano.remote.helper.EpgInitializer;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for EPG program lists
 */
public abstract class EpgBaseFragment extends Fragment implements
        View.OnClickListener, TrendingItemListener, EpgInitializer.InitListener {

    private static final String logTag = "EpgBaseFragment";

    /**
     * Built in setupViews over the channels list, with this fragment as its row listener, so row
     * taps arrive in onItemClick.
     */
    protected EpgAdapter adapter;

    /**
     * Backing list held by the adapter: showChannels replaces its contents in place and never the
     * reference, so the adapter keeps drawing this same object.
     */
    private List<EpgChannel> channels = new ArrayList<EpgChannel>();
    /**
     * Genres from EpgInitializer.getSortedGenres, shown in the genre grid with the counts that
     * updateGenreCounts sets; a genre whose count is 0 ignores taps.
     */
    private List<EpgGenre> genres;

    protected RecyclerView epgRecycler;
    private ProgressBar progressBar;
    private AvenirNextTextView errorText;
    private ImageButton filterButton;
    private AvenirNextTextView filterText;
    private RelativeLayout filterLayout;
    private View separatorView;
    private RecyclerView genreRecycler;

    protected DeviceInfo deviceInfo;

    /**
     * Receives the channel of a tapped row; while it is null, taps are only logged.
     */
    private ChannelCallback clickListener = null;

    /**
     * Stays true until updateGenreCounts matches some channel to a genre, and while true every
     * non-empty load recounts; filterByText sets it false so search results never change the
     * counts.
     */
    private boolean firstLoad = true;
    /**
     * Whether the genre panel is open; flipped by the filter button, and cleared when the list is
     * dragged or setFilterVisible(false) runs.
     */
    private boolean filterOpen = false;

    /**
     * Text filter from filterByText, passed to the load as the query. When it is set, the filter
     * panel is hidden and an empty result shows the "no result" message.
     */
    protected String textFilter = null;
    /**
     * Genre passed to the load as a filter, null for none; tapping the selected genre again sets
     * it back to null.
     */
    protected EpgGenre selectedGenre = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_epg_live, container, false);

        progressBar = rootView.findViewById(R.id.progress);
        epgRecycler = rootView.findViewById(R.id.epg_recycler);
        genreRecycler = rootView.findViewById(R.id.genre_recycler);
        errorText = rootView.findViewById(R.id.error_epg);
        filterButton = rootView.findViewById(R.id.filter_btn);
        filterText = rootView.findViewById(R.id.filter_txt);
        filterLayout = rootView.findViewById(R.id.filter_layout);
        separatorView = rootView.findViewById(R.id.separator);

        // Read by subclasses to pick the manufacturer their queries filter on.
        deviceInfo = RemoteApplication.getConnectedDeviceInfo();

        genres = EpgInitializer.getSortedGenres(getActivity());

        setupViews();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts the first load once the views found in onCreateView exist.
        refresh();
    }

    /**
     * Init channels list and genre grid
     */
    private void setupViews() {
        // Set listeners
        filterButton.setOnClickListener(this);

        // Setup progress bar
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        // Setup recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setReverseLayout(false);
        epgRecycler.setLayoutManager(layoutManager);

        // Adapter
        adapter = new EpgAdapter(getActivity(), channels, this);
        epgRecycler.setAdapter(adapter);
        epgRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Closes the genre panel as soon as the user starts dragging the list, only while
                // it is open and the filter row is visible.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && filterOpen && filterLayout.getVisibility() == View.VISIBLE) {
                    filterOpen = false;
                    hideFilterPanel();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });

        // Genres are laid out in a grid of four columns.
        GridLayoutManager genreLayout = new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false);
        genreRecycler.setLayoutManager(genreLayout);

        // Adapter
        GenreAdapter genreAdapter = new GenreAdapter(getActivity(), genres, new TrendingItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                EpgGenre genre = genres.get(position);
                // A genre with no counted programs ignores taps.
                if (genre.getResult() != 0) {
                    GenreAdapter adapter = (GenreAdapter) genreRecycler.getAdapter();
                    // Names compare case-insensitively: a different genre becomes selected, the
                    // already selected one is cleared and its highlight removed with position -1.
                    if (selectedGenre == null || !genre.getName().equalsIgnoreCase(selectedGenre.getName())) {
                        selectedGenre = genre;
                        adapter.setSelectedPosition(position);
                    } else {
                        selectedGenre = null;
                        adapter.setSelectedPosition(-1);
                    }
                    adapter.notifyItemChanged(position);

                    // A genre choice drops any text search, so the load filters by genre alone and
                    // the label goes back to the plain filter text.
                    textFilter = null;
                    filterText.setText(getResources().getString(R.string.filter));
                    epgRecycler.scrollToPosition(0);
                    loadEpg();
                }
            }

            @Override
            public void onItemLongClick(View view) {

            }
        });
        genreRecycler.setAdapter(genreAdapter);
    }

    /**
     * Reload content
     */
    private void refresh() {
        // Does nothing unless the fragment is added and shown. Its view may not be in a window yet:
        // a page restored after a rotation makes its view before the activity's window shows.
        if (!isAdded() || isHidden()) {
            return;
        }

        // Only the spinner shows during a load; showChannels brings back the rest.
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        epgRecycler.setVisibility(View.INVISIBLE);
        genreRecycler.setVisibility(View.INVISIBLE);
        filterLayout.setVisibility(View.INVISIBLE);
        separatorView.setVisibility(View.INVISIBLE);

        // A null state means initialization never started, so this starts it; while INITIALIZING
        // it only waits for onInitialized; any other state loads at once.
        EpgInitializer.InitState initState = EpgInitializer.getState();
        if (initState == null) {
            EpgInitializer.addListener(this);
            EpgInitializer.init(getActivity());
        } else if (initState == EpgInitializer.InitState.INITIALIZING) {
            EpgInitializer.addListener(this);
        } else {
            loadEpg();
        }
    }

    /**
     * Subclasses call this from onPostExecute with the load result; it returns at once if the
     * fragment is not visible, so a late result leaves the views untouched.
     */
    protected void showChannels(List<EpgChannel> programWithChannelInfoList) {
        if (!isVisible()) {
            return;
        }

        if (programWithChannelInfoList.isEmpty()) {
            // An empty result shows the error text with no search active, or the no-result text
            // when one is.
            errorText.setText(getString(textFilter == null ? R.string.error : R.string.no_result));

            errorText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            epgRecycler.setVisibility(View.INVISIBLE);
            genreRecycler.setVisibility(View.INVISIBLE);
            filterLayout.setVisibility(View.INVISIBLE);
            separatorView.setVisibility(View.INVISIBLE);
        } else {
            // Contents are swapped in place because the adapter holds this same list.
            channels.clear();
            channels.addAll(programWithChannelInfoList);

            // Counts are updated before the notify below so the genre grid redraws with them.
            updateGenreCounts();

            epgRecycler.getAdapter().notifyDataSetChanged();
            genreRecycler.getAdapter().notifyDataSetChanged();

            epgRecycler.setVisibility(View.VISIBLE);
            genreRecycler.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Runs after both branches, so without a text search the filter row and separator end
        // visible even for an empty result, while a search collapses them with GONE.
        if (textFilter == null) {
            filterLayout.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        } else {
            filterLayout.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Number of programs for each genres
     */
    private void updateGenreCounts() {
        // Counts only while firstLoad holds. Example: genres Sport and Film, channels with genres
        // "sport", "SPORT", "news" and none: Sport gets 2, Film 0, "news" matches no genre and the
        // genreless channel is skipped. firstLoad turns false at the first match, so later loads
        // keep these counts; if no channel matches any genre it stays true and the next load
        // counts again.
        if (firstLoad) {
            for (EpgGenre epgGenre : genres) {
                epgGenre.setResult(0);
            }
            for (EpgChannel channel : channels) {
                if (channel.getCategoryGenre() == null || TextUtils.isEmpty(channel.getCategoryGenre())) {
                    continue;
                }
                String genre = channel.getCategoryGenre().toLowerCase();

                for (EpgGenre epgGenre : genres) {
                    // Case-insensitive name match; the break stops at the first genre that
                    // matches, so each channel adds to at most one count.
                    if (epgGenre.getName().toLowerCase().equals(genre)) {
                        epgGenre.increment();
                        if (firstLoad) {
                            firstLoad = false;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Display filter layout with animation
     */
    private void showFilterPanel() {
        // Grows the list's top margin from 0 to 100dp over 300ms, pushing the list down by that
        // amount.
        ValueAnimator vAnim = ValueAnimator.ofInt(0, RemoteUtils.dpToPx(getActivity(), 100));
        vAnim.addUpdateListener(this::onShowAnimationUpdate);
        vAnim.setDuration(300);
        vAnim.start();

        // While the panel is open the label shows the plain filter text and the button a cancel
        // icon.
        filterText.setText(getResources().getString(R.string.filter));
        filterButton.setImageResource(R.drawable.ic_action_cancel);
    }

    private void onShowAnimationUpdate(ValueAnimator valueAnimator) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) epgRecycler.getLayoutParams();
        // Each frame sets the top margin to the animated value; setLayoutParams requests the
        // layout that moves the list.
        layoutParams.setMargins(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
        epgRecycler.setLayoutParams(layoutParams);
    }

    /**
     * Hide filter layout with animation
     */
    private void hideFilterPanel() {
        // Reverse of showFilterPanel: the margin goes from 100dp back to 0 over 300ms.
        ValueAnimator vAnim = ValueAnimator.ofInt(RemoteUtils.dpToPx(getActivity(), 100), 0);
        vAnim.addUpdateListener(this::onHideAnimationUpdate);
        vAnim.setDuration(300);
        vAnim.start();

        if (selectedGenre != null) {
            // With a genre selected the closed label shows its name and count, for example Sport
            // (12); with none the label keeps its current text.
            filterText.setText(selectedGenre.getName() + " (" + selectedGenre.getResult() + ")");
        }
        filterButton.setImageResource(R.drawable.ic_action_filter);
    }

    private void onHideAnimationUpdate(ValueAnimator valueAnimator) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) epgRecycler.getLayoutParams();
        layoutParams.setMargins(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
        epgRecycler.setLayoutParams(layoutParams);
    }

    /**
     * On filter button clicked
     * @param view button
     */
    @Override
    public void onClick(View view) {
        if (filterButton == view) {
            // Only the filter button toggles the panel; other views that reach this listener are
            // ignored.
            filterOpen = !filterOpen;
            if (filterOpen) {
                showFilterPanel();
            } else {
                hideFilterPanel();
            }
        }
    }

    /**
     * On item clicked
     * @param view grid item
     * @param position position in list
     */
    @Override
    public void onItemClick(View view, int position) {
        // The position is checked against channels, the list the adapter draws; a missing listener
        // or an out-of-range position only logs a warning.
        if (clickListener != null && position >= 0 && position < channels.size()) {
            EpgChannel epgChannel = channels.get(position);
            clickListener.onChannel(epgChannel);
        } else {
            Log.w(logTag, "No click listener");
        }
    }

    @Override
    public void onItemLongClick(View view) {
    }

    /**
     * Filter programs by search text
     * @param text text to search
     */
    public void filterByText(String text) {
        // Text search clears the genre filter and stops genre recounting, so the counts stay from
        // the last counted load.
        textFilter = text;
        firstLoad = false;
        selectedGenre = null;
        epgRecycler.scrollToPosition(0);
        loadEpg();
    }

    /**
     * Clear genre filter
     */
    public void clearFilter() {
        selectedGenre = null;
        textFilter = null;

        // Clears the grid highlight; the full notify redraws whichever cell was highlighted.
        GenreAdapter genreAdapter = (GenreAdapter) genreRecycler.getAdapter();
        genreAdapter.setSelectedPosition(-1);
        genreRecycler.getAdapter().notifyDataSetChanged();

        filterText.setText(getResources().getString(R.string.filter));

        // firstLoad is left as it is, so this load does not recount genres unless they were never
        // counted.
        loadEpg();
    }

    public void setFilterVisible(boolean visible) {
        // Showing restores the filter row, separator and genre grid but leaves filterOpen and the
        // list margin unchanged.
        if (visible) {
            filterLayout.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
            genreRecycler.setVisibility(View.VISIBLE);
        } else {
            // Hiding first collapses the panel with its animation, then removes row, grid and
            // separator from layout with GONE.
            filterOpen = false;
            hideFilterPanel();

            filterLayout.setVisibility(View.GONE);
            genreRecycler.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
    }

    public void setChannelClickListener(ChannelCallback listener) {
        clickListener = listener;
    }

    /**
     * EPG successfully initialized, we can load it now
     */
    @Override
    public void onInitialized() {
        // Loads only if the fragment is visible; this listener was registered by refresh.
        if (isVisible()) {
            Log.v(logTag, "EPG SAVED");
            loadEpg();
        }
    }

    /**
     * Init and launch loading EPG
     */
    protected abstract void loadEpg();
}
