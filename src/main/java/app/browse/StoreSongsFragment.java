package app.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SongAdapter;
import app.listener.SongListener;
import app.model.Album;
import app.model.Song;

import com.dalrinor.music.R;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.BusProvider;
import com.dalrinor.utils.DownloadManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * A song list kept in the local store (my playlist, recent plays), with search and playback; it is
 * read again when it changes.
 */
public abstract class StoreSongsFragment extends Fragment {
    private final String source;
    private ArrayList<Song> songs = new ArrayList<>();
    private DownloadManager store;
    private SongAdapter adapter;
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
                reload();
            }
        }, source);
        songList.setAdapter(adapter);
        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(false);
            reload();
        });
        setHasOptionsMenu(true);
        reload();
        return root;
    }

    private void reload() {
        songs = readSongs(store);
        adapter.clear();
        adapter.addSongs(songs);
        if (songs.isEmpty()) {
            songList.setVisibility(View.GONE);
            AppUtils.showEmptyState(emptyView, R.layout.layout_err_nodata, getString(R.string.err_no_songs_found), null);
        } else {
            songList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                adapter.getFilter().filter(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                adapter.getFilter().filter(text);
                return true;
            }
        });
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

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPlayerChange(Album album) {
        adapter.notifyDataSetChanged();
        BusProvider.getBus().removeStickyEvent(album);
    }
}
