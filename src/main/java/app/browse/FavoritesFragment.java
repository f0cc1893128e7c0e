/*
 * Lists the favorite songs from the DownloadManager store, with the same layout, search, refresh
 * and playback flow as the downloads screen. loadSongs posts LoadFavoritesTask through a Handler;
 * the task reads the favorites in the background and refills songs and the adapter on the main
 * thread. onSongPlay copies songs into the AppSettings playlist under the "favorite" category when
 * it differs, sets the online flag and starts PlayerService. The fragment is on the event bus
 * between onStart and onStop.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SongAdapter;

import app.listener.SongListener;
import app.model.Album;
import app.model.Song;

import com.dalrinor.music.PlayerService;
import com.dalrinor.music.R;
import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.BusProvider;
import com.dalrinor.utils.DownloadManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesFragment extends Fragment {

    private Context context;
    private ArrayList<Song> songs;
    private SongAdapter songAdapter;
    private AppUtils songPlayer;
    private DownloadManager favoriteStore;
    /**
     * Compared with AppSettings.currentCategory to decide whether the shared playlist must be
     * replaced when playing from here.
     */
    private String category = "favorite";
    private SearchView searchView;

    // Views
    private RecyclerView songList;
    private ProgressBar progressBar;
    private FrameLayout emptyView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Both each keystroke and a submit run the same filter.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            filterSongs(s);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            filterSongs(s);
            return true;
        }
    };

    /**
     * Turns spaces into "%20" and filters only while the search view is expanded; searchView comes
     * from onCreateOptionsMenu.
     */
    private void filterSongs(String query) {
        String newQuery = query.replace(" ", "%20");
        if (songAdapter != null && !searchView.isIconified()) {
            songAdapter.getFilter().filter(newQuery);
            songAdapter.notifyDataSetChanged();
        }
    }

    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        // The list does not take part in nested scrolling with its parent layouts.
        songList.setNestedScrollingEnabled(false);
        songAdapter = new SongAdapter(context, new SongListener() {
            @Override
            public void onSongClick(int position) {
                // An empty category is passed here; onSongPlay below uses this screen's category
                // field rather than its fromCategory argument.
                songPlayer.playSong(position, "");
            }

            @Override
            public void onSongsChanged() {
            }
        }, "fav");
        songList.setAdapter(songAdapter);
    }

    private void loadSongs() {
        // The Handler is bound to the calling thread's looper, which is the main thread here, so
        // execute runs 1 ms later as a separate message, after the current callback has returned.
        new Handler().postDelayed(() -> new LoadFavoritesTask().execute(), 1);
    }

    /**
     * Same as the downloads screen, except that the message text is left as the layout supplies
     * it.
     */
    private void updateEmptyView() {
        if (songs.size() > 0) {
            emptyView.setVisibility(View.GONE);
            songList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            songList.setVisibility(View.GONE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutError = inflater.inflate(R.layout.layout_err_nodata, null);

            View btnTryAgain = layoutError.findViewById(R.id.btn_empty_try);
            btnTryAgain.setVisibility(View.GONE);
            emptyView.addView(layoutError);
        }
        progressBar.setVisibility(View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);

    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        context = getActivity();
        favoriteStore = new DownloadManager(context);
        songPlayer = new AppUtils(getActivity(), new AppUtils.PlaySong() {
            @Override
            public void onSongPlay(int position, String fromCategory) {
                // Sets the shared online flag to true, where the downloads screen sets it to
                // false.
                AppSettings.onlineMode = true;
                /**
                 * Check if new playlist change (another list, or this one reloaded), clear old
                 * playlist and assign a new one
                 **/
                if (!AppSettings.currentCategory.equals(category) || !AppSettings.currentPlaylist.equals(songs)) {
                    // The songs are copied, so reloading favorites later does not change a
                    // playlist that is already playing.
                    AppSettings.currentPlaylist.clear();
                    AppSettings.currentPlaylist.addAll(songs);
                    AppSettings.currentCategory = category;
                    AppSettings.playlistChanged = true;
                }

                // Set currently play song position on playlist
                AppSettings.playPosition = position;
                // Start player service
                Intent playService = new Intent(context, PlayerService.class);
                playService.setAction("action.ACTION_PLAY");
                context.startService(playService);
            }
        });

        songs = new ArrayList<>();

        emptyView = (FrameLayout) root.findViewById(R.id.fl_empty);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // Stays hidden until LoadFavoritesTask starts and shows it.
        progressBar.setVisibility(View.GONE);
        songList = (RecyclerView) root.findViewById(R.id.rv_song_by_cat);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(false);
            loadSongs();
        });

        setupRecyclerView();
        // Because loading is posted, it starts only after this method returns and the root view is
        // in place.
        loadSongs();
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
        // Removing the sticky event stops it from being delivered again when the fragment next
        // registers.
        BusProvider.getBus().removeStickyEvent(album);
    }

    private final class LoadFavoritesTask extends AsyncTask<String, String, String> {
        private ArrayList<Song> favoriteSongs;

        @Override
        protected String doInBackground(String... params) {
            // Read in the background; the shared songs list is filled on the main thread.
            favoriteSongs = favoriteStore.getFavorites();
            // The result is not used; onPostExecute checks context instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // songs and the adapter are refilled only once context has been set, and always on the
            // main thread.
            if (context != null) {
                // Cleared again, so that of two overlapping reloads the last one's songs stay.
                songs.clear();
                songs.addAll(favoriteSongs);
                songAdapter.clear();
                songAdapter.addSongs(songs);
                updateEmptyView();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            // Shows the progress bar and empties the list and the adapter before the background
            // read.
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if (songs != null) {
                songs.clear();
            }
            if (songAdapter != null) {
                songAdapter.clear();
            }
        }
    }
}
