/*
 * Builds a side navigation drawer with two lists, mode entries and setting entries, whose labels
 * and icons are loaded from string arrays in onCreate and bound to views in setUp, which the host
 * must call once the fragment's view exists. Taps in both lists go to selectItem, which maps them
 * onto one position space (modes 0 to 7, settings from 8), highlights the matching row, closes the
 * drawer and forwards the position to the host. A flag kept in default shared preferences decides
 * whether setUp opens the drawer on its own. refreshItems switches the header views according to
 * the connection state and the detected device brand.
 */
package fr.allano.remote.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.DrawerAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.model.NamedCount;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.view.AvenirNextItalicTextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Because onCreate reads this key with a default of true, the drawer only auto-opens when
     * false has actually been stored under it.
     */
    private static final String PREF_LEARNED_DRAWER = "navigation_drawer_learned";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private RecyclerView modeList;
    private RecyclerView settingList;
    private DrawerAdapter modeAdapter;
    private DrawerAdapter settingAdapter;

    /**
     * Filled once in onCreate; setUp hands these same list references to the two adapters, so
     * their order is the row order and the position order.
     */
    private List<NamedCount> modeItems = new ArrayList<>();
    private List<NamedCount> settingItems = new ArrayList<>();

    // Positions below 8 belong to the mode list, 8 and above to the settings list
    private int selectedPosition = 8;

    /**
     * Mirror of the stored flag; it is set to true on the first opening so later setUp calls skip
     * the automatic opening.
     */
    private boolean drawerLearned;

    /**
     * Header views, looked up in setUp and changed by refreshItems; they stay null until setUp has
     * found the view.
     */
    private AvenirNextItalicTextView channelView;
    private ImageView deviceView;

    public NavigationDrawerFragment() {
    }

    /**
     * Contract the host activity implements to learn which drawer position was chosen.
     */
    public interface DrawerCallbacks {

        void onDrawerItemSelected(int position);
    }

    private DrawerCallbacks listener;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment take part in options menu dispatch, so onOptionsItemSelected can pass
        // the home button to the drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Selections are reported only if the host implements DrawerCallbacks; otherwise they are
        // applied silently.
        if ((context instanceof DrawerCallbacks) == true) {
            listener = (DrawerCallbacks)context;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // drawerToggle only exists after setUp has run with a view, so this relies on that order.
        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = sharedPref.getBoolean(PREF_LEARNED_DRAWER, true);

        // getResources needs an attached fragment; onCreate runs after onAttach, so the arrays can
        // be read here.
        loadModeItems();
        loadSettingItems();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle is asked first, so a tap on the home button opens or closes the drawer before
        // any other handling sees it.
        return drawerToggle.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item) == true;
    }

    /**
     * Example: the second setting row reports 1, which arrives here as 9; the mode highlight is
     * cleared with -1 and setting row 1 is highlighted. For positions above 9 the setting adapter
     * is not given a new selection and keeps its previous one.
     */
    public void selectItem(final int position) {
        selectedPosition = position;
        // The lists exist only after setUp; before that only the stored position changes, while
        // the drawer closing and the callback still run.
        if (modeList != null && settingList != null) {
            if (selectedPosition < 8) {
                modeAdapter.setSelectedPosition(selectedPosition);
                settingAdapter.setSelectedPosition(-1);
            } else {
                modeAdapter.setSelectedPosition(-1);
                if (selectedPosition == 8) {
                    settingAdapter.setSelectedPosition(0);
                } else if (selectedPosition == 9) {
                    settingAdapter.setSelectedPosition(1);
                }
            }
            // Both adapters are refreshed because the highlight can move from one list to the
            // other.
            modeAdapter.notifyDataSetChanged();
            settingAdapter.notifyDataSetChanged();
        }


        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (listener != null) {
            listener.onDrawerItemSelected(position);
        }
    }

    /**
     * Does nothing when getView returns null, leaving every view field and drawerToggle null, so
     * it must be called after onCreateView.
     */
    public void setUp(final DrawerLayout drawerLayout, final ActionBar actionBar) {
        final View modeContainerView = getView();
        if (modeContainerView != null) {
            channelView = modeContainerView.findViewById(R.id.channel);
            deviceView = modeContainerView.findViewById(R.id.device);

            modeList = modeContainerView.findViewById(R.id.mode_list);
            settingList = modeContainerView.findViewById(R.id.setting_list);

            modeList.setHasFixedSize(true);
            modeList.setLayoutManager(new LinearLayoutManager(modeContainerView.getContext(), LinearLayoutManager.VERTICAL, false));
            modeAdapter = new DrawerAdapter(modeContainerView.getContext(), modeItems, new TrendingItemListener() {

                @Override
                public void onItemClick(final View view, final int position) {
                    selectItem(position);
                }

                @Override
                public void onItemLongClick(final View view) {
                }
            });
            modeList.setAdapter(modeAdapter);

            settingAdapter = new DrawerAdapter(modeContainerView.getContext(), settingItems, true, new TrendingItemListener() {

                @Override
                public void onItemClick(final View view, final int position) {
                    // Offset by 8 so setting rows follow the mode rows in the shared position
                    // space that selectItem splits at 8.
                    selectItem(position + 8);
                }

                @Override
                public void onItemLongClick(final View view) {
                }
            });
            settingAdapter.setDlnaEnabled(true);
            settingList.setAdapter(settingAdapter);

            settingList.setHasFixedSize(true);
            settingList.setLayoutManager(new LinearLayoutManager(modeContainerView.getContext(), LinearLayoutManager.VERTICAL, false));

            this.drawerLayout = drawerLayout;
            this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                @Override
                public void onDrawerClosed(final View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // The drawer can close after the fragment has been detached; the isAdded check
                    // avoids using a missing activity.
                    if (isAdded() == true) {
                        getActivity().invalidateOptionsMenu();
                    }
                }

                @Override
                public void onDrawerOpened(final View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (isAdded() == true) {
                        // Only the first opening writes the preference, and apply stores it
                        // asynchronously.
                        if (drawerLearned == false) {
                            drawerLearned = true;
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .edit()
                                    .putBoolean(PREF_LEARNED_DRAWER, true)
                                    .apply();
                        }
                        getActivity().invalidateOptionsMenu();
                    }
                }
            };

            // With the stored flag false the drawer is shown at once, before the toggle is synced
            // below.
            if (drawerLearned == false) {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            // syncState is posted to the drawer's message queue so it runs after this setup
            // returns, when the drawer's current open or closed state is final.
            drawerLayout.post(new Runnable() {

                @Override
                public void run() {
                    syncToggle();
                }
            });
            // Registering the toggle lets drawer slides drive the home indicator and the open and
            // close hooks defined above.
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    private void syncToggle() {
        drawerToggle.syncState();
    }

    /**
     * Uses modeList, channelView and deviceView, so setUp must have run first; setting the adapter
     * again makes the mode list rebind its rows.
     */
    public void refreshItems() {
        modeList.setAdapter(modeAdapter);
        // The brand is detected before the service check, so detection runs even when no service
        // or connection exists.
        final Manufacturer connectedManufacturer = RemoteUtils.detectDeviceBrand(RemoteApplication.getConnectedDeviceInfo());
        if (RemoteApplication.getService() != null &&
                RemoteApplication.getService().getConnectionState() ==
                ClientListenerService.ConnectionState.CONNECTED &&
                connectedManufacturer == Manufacturer.arcadyan) {
            // Only a live service in the CONNECTED state with an arcadyan brand shows the channel
            // view and the alternative image; INVISIBLE otherwise keeps the channel view's layout
            // space.
            channelView.setVisibility(View.VISIBLE);
            deviceView.setImageResource(R.drawable.background_miami);
        } else {
            channelView.setVisibility(View.INVISIBLE);
            deviceView.setImageResource(R.drawable.background_android);
        }
    }

    private void loadModeItems() {
        // Icons are chosen by index for entries 0 to 7. Any later entry reuses the last icon; a
        // ninth entry would get menu_dlna. More than 8 entries would also reach positions that
        // selectItem treats as settings.
        final String[] drawerSections = getResources().getStringArray(R.array.drawer_sections);
        int iconResId = R.drawable.menu_dpad;
        for (int index = 0, count = drawerSections.length; index < count; index++) {
            switch (index) {
                case 0:
                    iconResId = R.drawable.menu_dpad;
                    break;

                case 1:
                    iconResId = R.drawable.menu_trackpad;
                    break;

                case 2:
                    iconResId = R.drawable.menu_apps;
                    break;

                case 3:
                    iconResId = R.drawable.menu_channel;
                    break;

                case 4:
                    iconResId = R.drawable.menu_youtube;
                    break;

                case 5:
                    iconResId = R.drawable.menu_reco;
                    break;

                case 6:
                    iconResId = R.drawable.menu_epg;
                    break;

                case 7:
                    iconResId = R.drawable.menu_dlna;
                    break;

            }
            // Each entry pairs a label with the icon chosen for its index; its index in the list
            // is the position reported on tap.
            modeItems.add(new NamedCount(drawerSections[index], iconResId));
        }
    }

    /**
     * Same scheme as the modes: index 0 and 1 get their own icons and any later entry reuses
     * menu_settings; positions from 10 on get no highlight in selectItem.
     */
    private void loadSettingItems() {
        final String[] drawerSections = getResources().getStringArray(R.array.settings_sections);
        int iconResId = R.drawable.menu_manage_connection;
        for (int index = 0, count = drawerSections.length; index < count; index++) {
            switch (index) {
                case 0:
                    iconResId = R.drawable.menu_manage_connection;
                    break;

                case 1:
                    iconResId = R.drawable.menu_settings;
                    break;
            }
            settingItems.add(new NamedCount(drawerSections[index], iconResId));
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Returns the mode list adapter, which stays null until setUp has built it.
     */
    public DrawerAdapter getMenuAdapter() {
        return modeAdapter;
    }

}
