/*
 * Shows catalogue songs a page at a time. The type and filter come from the arguments set by
 * newInstance, search resets to page 1, and loadSongs asks SongLoader for the current page.
 * Scrolling near the end calls loadSongs again unless a page is in flight or the last one was
 * reached. Each result is appended both to songs, used for playback, and to the adapter. The
 * pageNumber, loading and reachedEnd fields carry that state between calls, and the onStart of a
 * page-1 load clears the old rows.
 */
package app.browse;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SongAdapter;
import app.core.callback.PageCallback;
import app.core.loader.SongLoader;
import app.listener.SongListener;
import app.model.Song;

import com.dalrinor.music.R;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.EndlessScrollListener;
import com.dalrinor.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A paged song list from the catalogue: the type orders it ("" newest, "popular", "view",
 * "request") and a filter (a field and a value) narrows it; search asks the catalogue again.
 */
public class AllSongsFragment extends SongListFragment {
    private String type;
    /**
     * Field and value pairs passed on to SongLoader; empty when newInstance got no filter.
     */
    private String[] filter;
    /**
     * Kept alongside the adapter's rows; the click handler passes it to AppUtils.startPlaying with
     * the tapped position.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private RecyclerView songList;
    private FrameLayout emptyView;
    private ProgressBar progressBar;
    /**
     * Already URI-encoded by search, since PageLoader sends the query as given.
     */
    private String query = "";
    /**
     * The page the next loadSongs asks for; it advances only after a page that had songs.
     */
    private int pageNumber = 1;
    private boolean reachedEnd = false, loading = false;
    /**
     * The load started last, kept so that a newer one can cancel it.
     */
    private SongLoader pendingLoad;

    public static AllSongsFragment newInstance(String type, String... filter) {
        AllSongsFragment fragment = new AllSongsFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putStringArray("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        type = requireArguments().getString("type");
        filter = requireArguments().getStringArray("filter");
        progressBar = root.findViewById(R.id.progressBar);
        emptyView = root.findViewById(R.id.fl_empty);
        songList = root.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        songList.setLayoutManager(layoutManager);
        adapter = new SongAdapter(getContext(), new SongListener() {
            @Override
            public void onSongClick(int position) {
                // The source string joins the type and the filter: type "popular" with filter
                // [album, 5] gives "songs popular[album, 5]".
                AppUtils.startPlaying(requireContext(), songs, "songs " + type + Arrays.toString(filter), position);
            }

            @Override
            public void onSongsChanged() {
            }
        }, "songs");
        songList.setAdapter(adapter);
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int lastItemPosition) {
                // Skipped while a page is still loading or after the server answered "-1", so no
                // page is asked twice or past the end.
                if (!reachedEnd && !loading) {
                    loadSongs();
                }
            }
        });
        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is dismissed at once, and the progress bar shows the reload
            // instead.
            refreshLayout.setRefreshing(false);
            search(query);
        });
        setHasOptionsMenu(true);
        // The first page loads with no query.
        search("");
        return root;
    }

    /**
     * Starts again from page 1 with the query, encoded for the request.
     */
    @Override
    void search(String text) {
        query = Uri.encode(text);
        pageNumber = 1;
        reachedEnd = false;
        loadSongs();
    }

    private void loadSongs() {
        // Without a network nothing is requested and loading is left as it was.
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            showEmptyState(R.layout.layout_err_internet, R.string.err_internet_not_conn);
            return;
        }
        // Set before the request so the scroll listener cannot start a second one; onResult clears
        // it.
        loading = true;
        // A new load supersedes one still running, so that overlapping page-1 requests do not add
        // the same songs twice.
        if (pendingLoad != null) {
            pendingLoad.cancel(false);
        }
        pendingLoad = new SongLoader(new PageCallback<Song>() {
            @Override
            public void onStart() {
                // Only a fresh search clears the rows and hides any empty state; later pages keep
                // the rows.
                if (pageNumber == 1) {
                    songs.clear();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    songList.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String response, ArrayList<Song> items) {
                loading = false;
                // The fragment may have been detached while the request ran, and then its views
                // are not touched.
                if (getContext() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // A page with songs is appended and the page number moves on. "-1" marks the end
                // and shows no-data only if nothing was loaded. Any other answer shows the server
                // error only while the list is empty, so a failed later page keeps the rows on
                // screen.
                if (response.equals("1")) {
                    songs.addAll(items);
                    adapter.addSongs(items);
                    pageNumber++;
                } else if (response.equals("-1")) {
                    reachedEnd = true;
                    if (songs.isEmpty()) {
                        showEmptyState(R.layout.layout_err_nodata, R.string.err_no_songs_found);
                    }
                } else if (songs.isEmpty()) {
                    showEmptyState(R.layout.layout_err_server, R.string.err_server);
                }
            }
        }, type, query, pageNumber, filter);
        pendingLoad.execute();
    }

    private void showEmptyState(int layout, int message) {
        songList.setVisibility(View.GONE);
        // The empty state's action starts a search with no query.
        AppUtils.showEmptyState(emptyView, layout, getString(message), view -> search(""));
    }
}
