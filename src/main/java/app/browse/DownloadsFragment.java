/*
 * Lists the songs recorded as downloaded whose files still exist in the download temp directory,
 * with search filtering, pull-to-refresh and playback. onCreateView sets up the store, the player
 * callback, the views and the adapter, and then calls reloadSongs. reloadSongs starts
 * LoadDownloadsTask, which matches the files off the main thread and then fills songs and the
 * adapter back on it. Tapping a song goes through AppUtils to onSongPlay, which copies songs into
 * the shared AppSettings playlist when it differs and starts PlayerService. The fragment is on the
 * event bus only between onStart and onStop, and it redraws its rows when an Album event arrives.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment {

    /**
     * Text shown in the empty state; it is loaded from resources in onCreateView.
     */
    private String emptyMessage = "";
    private Context context;
    private ArrayList<Song> songs;
    private SongAdapter songAdapter;
    private AppUtils songPlayer;
    private DownloadManager downloadStore;
    /**
     * Compared with AppSettings.currentCategory to tell whether the shared playlist was last built
     * from this screen.
     */
    private String category = "download";
    private SearchView searchView;

    // Views
    private RecyclerView songList;
    private ProgressBar progressBar;
    private FrameLayout emptyView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Spaces become "%20" before filtering, so "my song" is filtered as "my%20song". A filter is
     * applied only while the search view is expanded; searchView is assigned in
     * onCreateOptionsMenu, the same place this listener is attached.
     */
    private void filterSongs(String query) {
        String newQuery = query.replace(" ", "%20");
        if (songAdapter != null && !searchView.isIconified()) {
            songAdapter.getFilter().filter(newQuery);
            songAdapter.notifyDataSetChanged();
        }
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            filterSongs(s);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            filterSongs(s);
            return true;
        }
    };

    /**
     * Keeps a stored song only when a file in the temp folder under DOWNLOAD_DIR on external
     * storage has exactly the song's stored file path and still exists. For each file, the inner
     * loop stops at the first matching record, so one file adds at most one song, and the songs
     * come out in directory listing order. If the folder is missing, listFiles gives null and the
     * list stays empty; if an exception is thrown, the songs already matched are still returned.
     */
    private List<Song> loadDownloadedSongs() {
        List<Song> downloadedSongs = new ArrayList<>();
        try {
            ArrayList<Song> allDownloadedSong = downloadStore.getSongs();

            File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppSettings.DOWNLOAD_DIR + File.separator + "temp");
            File[] allLocalDownloadSong = downloadDir.listFiles();
            if (allLocalDownloadSong != null) {
                for (File tempFile : allLocalDownloadSong) {
                    for (int i = 0; i < allDownloadedSong.size(); i++) {
                        String localSongFile = tempFile.getAbsolutePath();
                        String databaseSongFile = allDownloadedSong.get(i).getFilePath();
                        if (localSongFile != null && localSongFile.equals(databaseSongFile)
                                && new File(localSongFile).exists()) {
                            Song songOffline = allDownloadedSong.get(i);
                            songOffline.setFilePath(tempFile.getAbsolutePath());
                            downloadedSongs.add(songOffline);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return downloadedSongs;
    }

    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        // Clicks go through AppUtils.playSong, which calls back into onSongPlay set up in
        // onCreateView.
        songAdapter = new SongAdapter(context, new SongListener() {
            @Override
            public void onSongClick(int position) {
                songPlayer.playSong(position, "downloads");
            }

            @Override
            public void onSongsChanged() {
            }
        }, "downloads");
        songList.setAdapter(songAdapter);
    }

    /**
     * Each call starts a new task, so reloads can overlap; onPostExecute clears the list again to
     * handle this.
     */
    private void reloadSongs() {
        (new LoadDownloadsTask()).execute();
    }

    public static DownloadsFragment newInstance() {
        DownloadsFragment fragment = new DownloadsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started; a sticky Album event posted while it was
        // stopped is delivered on the next registration.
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
        // The DownloadManager supplies the stored download records that loadDownloadedSongs
        // matches against the files.
        downloadStore = new DownloadManager(context);
        songPlayer = new AppUtils(context, new AppUtils.PlaySong() {
            @Override
            public void onSongPlay(int position, String fromCategory) {
                // Sets the shared online flag to false before playing; the favorites screen sets
                // it to true instead.
                AppSettings.onlineMode = false;
                /**
                 * Check if new playlist change (another list, or this one reloaded), clear old
                 * playlist and assign a new one
                 **/
                if (!AppSettings.currentCategory.equals(category) || !AppSettings.currentPlaylist.equals(songs)) {
                    // The songs are copied into the shared playlist rather than shared with it, so
                    // a later reload of this screen does not change the playing list until the
                    // next play. List equality compares elements in order, so replaying from an
                    // unchanged list leaves playlistChanged untouched.
                    AppSettings.currentPlaylist.clear();
                    AppSettings.currentPlaylist.addAll(songs);
                    AppSettings.currentCategory = category;
                    AppSettings.playlistChanged = true;
                }

                // Set currently play song position on playlist
                AppSettings.playPosition = position;
                // Start player service
                Intent playService = new Intent(context, PlayerService.class);
                // This action string is how PlayerService is asked to play
                // AppSettings.playPosition.
                playService.setAction("action.ACTION_PLAY");
                context.startService(playService);
            }
        });

        emptyMessage = getString(R.string.err_no_songs_found);
        songs = new ArrayList<>();
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        emptyView = (FrameLayout) root.findViewById(R.id.fl_empty);
        songList = (RecyclerView) root.findViewById(R.id.rv_song_by_cat);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        // The swipe spinner is dismissed at once; while the task runs, the progress bar shows
        // loading instead.
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(false);
            reloadSongs();
        });

        setupRecyclerView();
        setHasOptionsMenu(true);
        // Must come after setupRecyclerView, because the task's onPostExecute uses songAdapter.
        reloadSongs();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before inflating the search menu, so only this
        // screen's search appears.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // With COLLAPSE_ACTION_VIEW the search field folds back into an icon, and filterSongs
        // ignores queries while it is folded.
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Hide or show empty view based on whether have songs or not
     */
    public void updateEmptyView() {
        // Hide empty view if have songs
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The empty layout is rebuilt each time: the old error view is removed, and a fresh
            // one is inflated with the no-songs message and its retry button hidden.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutError = inflater.inflate(R.layout.layout_err_nodata, null);

            final TextView tvMessage = (TextView) layoutError.findViewById(R.id.tv_empty_msg);
            tvMessage.setText(emptyMessage);
            View btnTryAgain = layoutError.findViewById(R.id.btn_empty_try);
            btnTryAgain.setVisibility(View.GONE);
            emptyView.addView(layoutError);
        }
        // The progress bar is hidden in both branches, ending the loading state that onPreExecute
        // started.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread and only redraws the rows; removing the sticky event stops it from
     * being delivered again at the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
        BusProvider.getBus().removeStickyEvent(album);
    }

    /**
     * Reloads in three steps: reset the lists on the main thread, read the songs in the background,
     * then fill songs and the adapter on the main thread and pick the view.
     */
    private class LoadDownloadsTask extends AsyncTask<String, String, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these two in that
         * order.
         */
        private List<Song> downloadSongs;

        @Override
        protected String doInBackground(String... strArr) {
            downloadSongs = loadDownloadedSongs();
            // Always "1", because loadDownloadedSongs catches its own exceptions, so onPostExecute
            // always applies the result.
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("1")) {
                // Cleared again, so that of two overlapping reloads the last one's songs stay.
                songs.clear();
                songs.addAll(downloadSongs);
                songAdapter.clear();
                songAdapter.addSongs(songs);
                updateEmptyView();
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears the list and the adapter and shows only the progress bar while the files are
            // read.
            if (songs != null) {
                songs.clear();
            }
            if (songAdapter != null) {
                songAdapter.clear();
            }
            emptyView.setVisibility(View.GONE);
            songList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
