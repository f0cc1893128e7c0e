/*
 * Shows a song list read from the local store through DownloadManager, with subclasses supplying
 * readSongs. reload reads the list, refills the adapter and switches between the list and the
 * empty state. It runs on create, on a swipe, and when the last song is removed. Search only
 * filters the adapter's rows and does not read the store again; playback uses songs and the source
 * name the subclass gave.
 */
package app.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SongAdapter;
import app.listener.SongListener;
import app.model.Song;

import com.dalrinor.music.R;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.DownloadManager;

import java.util.ArrayList;

/**
 * A song list kept in the local store (my playlist, recent plays), with search and playback; it is
 * read again when it changes.
 */
public abstract class StoreSongsFragment extends SongListFragment {
    /**
     * Names the list for the adapter and for playback, for example "recent".
     */
    private final String source;
    /**
     * Replaced by each read; the click handler passes the current list to playback.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private DownloadManager store;
    private RecyclerView songList;
    private FrameLayout emptyView;

    StoreSongsFragment(String source) {
        this.source = source;
    }

    abstract ArrayList<Song> readSongs(DownloadManager store);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        store = new DownloadManager(requireContext());
        emptyView = root.findViewById(R.id.fl_empty);
        songList = root.findViewById(R.id.rv_song_by_cat);
        songList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SongAdapter(getContext(), new SongListener() {
            @Override
            public void onSongClick(int position) {
                AppUtils.startPlaying(requireContext(), songs, source, position);
            }

            @Override
            public void onSongsChanged() {
                // A row was removed: the list that plays follows the store, and the empty state
                // shows once the last one goes.
                songs = readSongs(store);
                if (songs.isEmpty()) {
                    reload();
                }
            }
        }, source);
        songList.setAdapter(adapter);
        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(() -> {
            // The swipe indicator is dropped at once, since the read happens right away.
            refreshLayout.setRefreshing(false);
            reload();
        });
        setHasOptionsMenu(true);
        reload();
        return root;
    }

    @Override
    void search(String text) {
        // Filtering works on the rows already in the adapter; songs is left as it was.
        adapter.getFilter().filter(text);
    }

    private void reload() {
        songs = readSongs(store);
        // Cleared before adding, so reloads do not stack rows.
        adapter.clear();
        adapter.addSongs(songs);
        if (songs.isEmpty()) {
            songList.setVisibility(View.GONE);
            // The empty state here gets no action (null).
            AppUtils.showEmptyState(emptyView, R.layout.layout_err_nodata, getString(R.string.err_no_songs_found), null);
        } else {
            songList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
}
