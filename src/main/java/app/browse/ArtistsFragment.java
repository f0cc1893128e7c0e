/*
 * Shows a paged three-column grid of artists from the network, filtered by the toolbar search
 * text, and opens the detail screen for a tapped artist. Searches reset paging and call
 * loadArtists directly, while scrolling near the end posts the next load; each load cancels the
 * previous pendingLoad. The loader's onStart clears the list on page 1, onResult appends a page or
 * records why nothing came, and updateEmptyState turns that into the grid or an error view. The
 * artists list and the adapter are filled together so click positions index the same entries.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.core.loader.ArtistLoader;
import app.core.callback.ArtistCallback;
import app.model.Artist;
import app.model.ItemType;
import app.model.MediaItem;

import com.dalrinor.music.R;
import com.dalrinor.music.SongDetailActivity;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.EndlessScrollListener;
import com.dalrinor.utils.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends Fragment {
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private ProgressBar progressBar;
    private CategoryAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Mirrors what the adapter shows; the click handler reads it by adapter position.
     */
    private List<Artist> artists;
    private Context context;
    /**
     * reachedEnd is set on a "-1" answer and stops paging; loading marks a scroll-triggered load
     * as running and also holds back updateEmptyState.
     */
    private Boolean reachedEnd = false, loading = false;
    /**
     * query starts empty rather than null, so the load made at creation sends an empty search.
     */
    private String errorMessage = "", query = "";
    /**
     * Next page to request; the value 1 makes onStart clear the current results.
     */
    private int pageNumber = 1;
    private AsyncTask<String, Void, String> pendingLoad;
    private AppUtils itemClickHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist, container, false);

        context = requireActivity();
        // Builds a SINGER MediaItem using the artist's name as both title and subtitle, and opens
        // the detail screen with it.
        itemClickHelper = new AppUtils(context, (position, id) -> {
            Intent in = new Intent(context, SongDetailActivity.class);
            MediaItem item = new MediaItem();
            item.setType(ItemType.SINGER);
            item.setId(artists.get(position).getId());
            item.setName(artists.get(position).getName());
            item.setSubtitle(artists.get(position).getName());
            item.setImageUrl(artists.get(position).getImageUrl());
            in.putExtra("item", item);
            startActivity(in);
        });
        artists = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.progressBar);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Three columns: a placeholder position returns 3 and fills its row, while each artist
        // returns 1 so three share a row.
        layoutManager = new GridLayoutManager(context, 3);
        // The lookup reads adapter only during layout, by which time setupRecycler has created it.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // placeholder rows take the full width
                return adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        setupRecycler();
        setHasOptionsMenu(true);

        // The first load runs directly with the empty query and page 1.
        loadArtists();

        return rootView;
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            search(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            search(query);
            return true;
        }
    };

    private void search(String query) {
        // the query is encoded for use in the request
        this.query = Uri.encode(query);
        // Page 1 makes the next load's onStart clear the current results; paging goes on past an
        // earlier search's end.
        pageNumber = 1;
        reachedEnd = false;
        // An empty query triggers loadArtists twice; the second request supersedes the first.
        if (query.equals("")) {
            loadArtists();
        }
        loadArtists();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Collapse-action-view lets the search item expand into the SearchView in the toolbar;
        // clearing the menu first keeps it from being added twice.
        menu.findItem(R.id.menu_search_home).setShowAsAction
                (MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new ItemClickListener(context, (view, position) -> {
            itemClickHelper.onItemClick(position, "");
        }));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int lastItemPosition) {
                // Both flags must be false; setting loading before the post keeps further scroll
                // events from queueing more loads.
                if (!reachedEnd && !loading) {
                    loading = true;

                    // Even a 0 ms post defers loadArtists until after the scroll callback returns.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        loadArtists();
                    }, 0);

                }
            }
        });

        // Attached here, before the first load in onCreateView starts.
        adapter = new CategoryAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    private void loadArtists() {
        if (itemClickHelper.isNetworkAvailable()) {
            // A new load supersedes one still running, so that overlapping page-1 requests (a
            // search, the search view restoring its empty text) do not add the same items twice.
            if (pendingLoad != null) {
                // cancel(false) asks the task to stop without interrupting work already in
                // progress.
                pendingLoad.cancel(false);
            }
            pendingLoad = new ArtistLoader(new ArtistCallback() {
                @Override
                public void onResult(String response, ArrayList<Artist> items) {
                    // An answer that comes after the screen is left is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // "1" means a page of artists, "-1" means nothing more to show, and any other
                    // answer is treated as a server error.
                    if (response.equals("1")) {
                        artists.addAll(items);
                        // The same items go into artists and the adapter so click positions stay
                        // aligned; pageNumber then moves on, for example from 1 to 2.
                        adapter.addCategories(items);
                        pageNumber++;
                    } else if (response.equals("-1")) {
                        reachedEnd = true;
                        errorMessage = getString(R.string.err_no_artist_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    // The spinner is hidden and loading cleared before updateEmptyState, which
                    // would otherwise return early.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    updateEmptyState();
                }

                @Override
                public void onStart() {
                    // Page 1 clears both lists so a new search starts from an empty grid; later
                    // pages append.
                    if (pageNumber == 1) {
                        adapter.clear();
                        artists.clear();
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, query, pageNumber).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            // No load runs, so a later scroll or the empty state may go ahead.
            loading = false;
            updateEmptyState();
        }
    }

    private void updateEmptyState() {
        // While loading is set the views are left as they are; onResult and the offline branch
        // clear loading before calling here.
        if (loading){
            return;
        }
        // Any artist held shows the grid; otherwise the empty container is rebuilt from
        // errorMessage.
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The no-data layout is the starting choice, so an errorMessage that matches none of
            // the three strings still gets a view.
            View view = inflater.inflate(R.layout.layout_err_nodata, null);
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry loads again with the current query and page.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> {
                loadArtists();
            });
            emptyContainer.addView(view);
        }
    }
}
