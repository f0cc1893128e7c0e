/*
 * Shows a paged two-column grid of albums fetched from the network, optionally scoped to the item
 * passed in through newInstance and narrowed by the text typed into the toolbar search view. Every
 * query change goes through search, which resets paging and posts loadAlbums; scrolling near the
 * end posts the next page through the same loader. The loader's onStart clears the list and
 * adapter when the page is 1, and onResult appends a page, marks the end, or records an error
 * message that updateEmptyState turns into a matching empty view. The albums list, pageNumber,
 * reachedEnd, loading and pendingLoad are state shared by all these callbacks.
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.core.loader.AlbumLoader;
import app.core.callback.AlbumCallback;
import app.model.Album;
import app.model.ItemModel;
import app.model.ItemType;
import app.model.MediaItem;

import com.dalrinor.music.MainActivity;
import com.dalrinor.music.R;
import com.dalrinor.music.SongDetailActivity;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.EndlessScrollListener;
import com.dalrinor.utils.ItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Mirrors the items handed to the adapter; the click handler indexes it by adapter position,
     * so it is filled and cleared together with the adapter.
     */
    private ArrayList<Album> albums;
    private Context context;
    private CircularProgressBar progressBar;
    /**
     * reachedEnd stops further paging once the server answers "-1"; loading blocks a second
     * scroll-triggered load until the current one reports back.
     */
    private Boolean reachedEnd = false, loading = false;
    /**
     * errorMessage holds the last failure text and is compared with the string resources to pick
     * the empty layout; query is the encoded search text sent with each page.
     */
    private String errorMessage = "", query;
    /**
     * Next page to request: it starts at 1 and grows by one on each successful page, and the value
     * 1 also tells onStart to clear old results.
     */
    private int pageNumber = 1;
    /**
     * The latest loader started, kept so that a newer request can cancel it.
     */
    private AsyncTask<String, Void, String> pendingLoad;
    /**
     * When given through the arguments, supplies the id that scopes each request and the action
     * bar title.
     */
    private ItemModel item = null;
    private AppUtils itemClickHelper;

    /**
     * Stores the item under "ITEM_PRODUCTION", where setupRecycler reads it back; a fragment built
     * without these arguments sends an empty id instead.
     */
    static AlbumsFragment newInstance(ItemModel item) {
        AlbumsFragment fragment = new AlbumsFragment();
        Bundle args = new Bundle();
        args.putSerializable("ITEM_PRODUCTION", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        context = getActivity();
        // The position from the click listener is used directly as an index into albums, so it
        // only points at the right album while albums and the adapter hold the same items in the
        // same order.
        itemClickHelper = new AppUtils(getActivity(), (position, id) -> {
            // Builds an ALBUM MediaItem with the album's id, name, artist as subtitle and image,
            // and opens the detail screen with it under the "item" extra.
            Intent in = new Intent(getActivity(), SongDetailActivity.class);
            MediaItem item = new MediaItem();
            item.setType(ItemType.ALBUM);
            item.setId(albums.get(position).getId());
            item.setName(albums.get(position).getName());
            item.setSubtitle(albums.get(position).getArtist());
            item.setImageUrl(albums.get(position).getImageUrl());
            in.putExtra("item", item);
            startActivity(in);
        });
        // The list must exist before search schedules the first load, because onStart and onResult
        // both use it.
        albums = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_albums);
        // Creates the adapter that the span lookup and the loader callbacks rely on, so it has to
        // run before the first search.
        setupRecycler();
        // The initial load is an empty search, which sets page 1 and posts loadAlbums rather than
        // calling it inline.
        search("");

        // Lets onCreateOptionsMenu run, which is where the search view gets queryListener.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Both typing and submitting restart the search, so each keystroke resets to page 1 and
     * schedules a fresh load that cancels the previous one.
     */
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

    /**
     * Resets to page 1 so the next load's onStart clears the old results instead of appending to
     * them, and lets paging go on past an earlier search's end.
     */
    private void search(String query) {
        // the query is encoded for use in the request
        this.query = Uri.encode(query);
        pageNumber = 1;
        reachedEnd = false;
        // The 1 ms post runs loadAlbums after the current callback returns rather than inside it.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            loadAlbums();
        }, 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the search item from being added on top of items already in the
        // menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    private void setupRecycler() {
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // With the span count of 2, a placeholder position returns 2 and fills its row, while each
        // album returns 1 so two albums share a row.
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
        // ItemClickListener turns touches into positions and hands them to itemClickHelper, which
        // runs the lambda built in onCreateView.
        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), (view, position) -> {
            itemClickHelper.onItemClick(position, "");
        }));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int lastItemPosition) {
                // Setting loading before the post keeps repeated scroll events from queueing more
                // loads while one is pending; reachedEnd stops paging after the server's "-1".
                if (!reachedEnd && !loading) {
                    loading = true;

                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        loadAlbums();
                    }, 1);


                }
            }
        });

        // context was set in onCreateView before setupRecycler is called.
        adapter = new AlbumAdapter(context);
        recyclerView.setAdapter(adapter);

        // Arguments exist only when the fragment was made through newInstance.
        if (getArguments() != null) {
            item = (ItemModel) getArguments().getSerializable("ITEM_PRODUCTION");
            // The cast requires the hosting activity to be MainActivity.
            androidx.appcompat.app.ActionBar ab = ((MainActivity) context).getSupportActionBar();
            if (ab != null && item != null) {
                ab.setTitle("" + item.getName());
            }
        }
    }

    private void loadAlbums() {
        // With no network no loader starts and the offline message is shown instead.
        if (itemClickHelper.isNetworkAvailable()) {
            // A new load supersedes one still running, so that overlapping page-1 requests (a
            // search, the search view restoring its empty text) do not add the same items twice.
            if (pendingLoad != null) {
                pendingLoad.cancel(false);
            }
            pendingLoad = new AlbumLoader(new AlbumCallback() {
                @Override
                public void onResult(String response, ArrayList<Album> items) {
                    // An answer that comes after the screen is left is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // "1" means a page of results, "-1" means nothing more to show, and any other
                    // answer is treated as a server error.
                    if (response.equals("1")) {
                        // Items go into both albums and the adapter so click positions and shown
                        // cells stay aligned; pageNumber then moves on, for example from 1 to 2,
                        // for the next scroll.
                        albums.addAll(items);
                        adapter.addAlbums(items);
                        adapter.notifyDataSetChanged();
                        pageNumber++;
                    } else if (response.equals("-1")) {
                        reachedEnd = true;
                        errorMessage = getString(R.string.err_no_albums_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    // Whatever the outcome, the spinner is hidden and loading released so the next
                    // scroll can ask for a page.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    updateEmptyState();
                }

                @Override
                public void onStart() {

                    // Only the first page of a search wipes old results and hides both views;
                    // later pages append while the spinner shows.
                    if (pageNumber == 1) {
                        adapter.clear();
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, query, (item != null ? item.getId() : ""), pageNumber).execute(String.valueOf(pageNumber));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            // No load runs, so a later scroll may go ahead.
            loading = false;
            updateEmptyState();
        }
    }

    /**
     * Shows the grid when any album is held; otherwise rebuilds the empty container with the
     * layout that matches errorMessage.
     */
    private void updateEmptyState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Earlier error views are removed so repeated calls do not stack them.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)
                    requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // Chosen by string match: no albums gives the no-data layout, offline the internet
            // layout, server error the server layout; each must contain tv_empty_msg and
            // btn_empty_try.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry restarts from page 1 with an empty query.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> {
                search("");
            });
            emptyContainer.addView(view);
        }
    }
}
