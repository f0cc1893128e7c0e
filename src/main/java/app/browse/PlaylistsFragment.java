/*
 * Shows a paged two-column grid of playlists from the network and filters what is already loaded
 * through the toolbar search view instead of asking the server. loadPlaylists fetches the page in
 * pageNumber and appends it to playlists; refreshAdapter builds the adapter on the first result
 * and only notifies it afterwards, using the loading flag set by scroll loads to tell the cases
 * apart. Because the adapter can show a filtered subset, clicks are mapped back into playlists
 * before opening the detail screen. updateEmptyState hides the spinner and shows either the grid
 * or an error view chosen by errorMessage.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.core.loader.PlaylistLoader;
import app.core.callback.PlaylistCallback;
import app.model.ItemType;
import app.model.MediaItem;
import app.model.PlaylistItem;

import com.dalrinor.music.R;
import com.dalrinor.music.SongDetailActivity;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.EndlessScrollListener;
import com.dalrinor.utils.ItemClickListener;

import java.util.ArrayList;

public class PlaylistsFragment extends Fragment {
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private ProgressBar progressBar;
    private PlaylistAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Every loaded playlist; the adapter is built over this same list.
     */
    private ArrayList<PlaylistItem> playlists;
    /**
     * Set in onCreateOptionsMenu; the query listener reads it, so filtering needs the menu to have
     * been created.
     */
    private SearchView searchView;
    /**
     * loading here records that a scroll load has started; refreshAdapter uses it to choose
     * between creating and refreshing the adapter.
     */
    private Boolean reachedEnd = false, loading = false;
    private String errorMessage = "";
    /**
     * Next page to request, passed to the loader and raised by one on each successful page.
     */
    private int pageNumber = 1;
    private AppUtils itemClickHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);

        // Click handler indexes playlists by position in that list.
        itemClickHelper = new AppUtils(getActivity(), (position, id) -> {
            // Builds a CATEGORY MediaItem with the playlist's name as both title and subtitle, and
            // opens the detail screen with it.
            Intent in = new Intent(getActivity(), SongDetailActivity.class);
            MediaItem item = new MediaItem();
            item.setType(ItemType.CATEGORY);
            item.setId(playlists.get(position).getId());
            item.setName(playlists.get(position).getName());
            item.setSubtitle(playlists.get(position).getName());
            item.setImageUrl(playlists.get(position).getImageUrl());
            in.putExtra("item", item);
            startActivity(in);
        });
        playlists = new ArrayList<>();

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The grid has no adapter until refreshAdapter sets one, so the lookup only runs once
        // adapter exists.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // placeholder rows take the full width
                return adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // For example, if the filter shows playlists B and D out of A, B, C, D, tapping position 1
        // gets D, which indexOf finds at 3 in playlists.
        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter's position is in the filtered cells; the click handler reads playlists.
                itemClickHelper.onItemClick(playlists.indexOf(adapter.getItem(position)), "");
            }
        }));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int lastItemPosition) {

                // Once the server has reported the end, the adapter's load-more row is hidden;
                // otherwise a load is posted.
                if (!reachedEnd) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // loading is set just before the load so refreshAdapter treats its
                            // result as a later page and only notifies.
                            loading = true;
                            loadPlaylists();
                        }
                    }, 0);

                } else {
                    adapter.hideLoadMore();
                }
            }
        });

        // The first load runs with loading false, so its result creates the adapter.
        loadPlaylists();
        setHasOptionsMenu(true);

        return rootView;
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Filtering needs an adapter, which exists only after the first page has arrived.
            if (adapter != null) {
                // Text changes are filtered only while the search view is expanded.
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happened as the text changed.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    private void loadPlaylists() {
        if (itemClickHelper.isNetworkAvailable()) {
            new PlaylistLoader(new PlaylistCallback() {
                @Override
                public void onResult(String response, ArrayList<PlaylistItem> items) {
                    // Results that arrive after the fragment has left its activity are dropped.
                    if (getActivity() != null) {
                        if (response.equals("1")) {
                            // The page number advances on success, for example from 1 to 2, before
                            // the items are appended.
                            pageNumber++;
                            playlists.addAll(items);
                            refreshAdapter();
                        } else if (response.equals("-1")) {
                            reachedEnd = true;
                            errorMessage = getString(R.string.err_no_playlist_found);
                        } else {
                            errorMessage = getString(R.string.err_server);
                        }
                        updateEmptyState();
                    }

                }

                @Override
                public void onStart() {

                    // The spinner shows and both views hide only while nothing is loaded yet;
                    // later pages load without them.
                    if (playlists.size() == 0) {
                        playlists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, pageNumber, "").execute();
        } else {
            // Offline, no loader starts and the offline view is shown if nothing is loaded.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }


    }

    private void refreshAdapter() {
        // the first page creates the adapter, later pages only refresh it
        if (!loading) {
            // A new adapter over playlists replaces any earlier one and is attached to the grid.
            adapter = new PlaylistAdapter(getActivity(), playlists);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            // Later pages are already in playlists, which the adapter was built on, so a refresh
            // is enough.
            adapter.notifyDataSetChanged();
        }
    }


    public void updateEmptyState() {
        // The spinner is hidden in every case, including calls from refreshAdapter.
        progressBar.setVisibility(View.GONE);
        if (playlists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)
                    requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // The layout is chosen by the message that the last load set.
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry loads the current page again with the same arguments.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> {
                loadPlaylists();
            });
            emptyContainer.addView(view);
        }
    }
}
