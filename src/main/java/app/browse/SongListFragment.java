/*
 * Common base of the song list screens: subclasses create the adapter and implement search. This
 * class wires the search menu to search and redraws the rows when playback changes. While started,
 * it listens on the event bus for Album events. Each event redraws the adapter and is then removed
 * as a sticky event, so it is not delivered again.
 */
package app.browse;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.adapter.SongAdapter;
import app.model.Album;

import com.dalrinor.music.R;
import com.dalrinor.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A song list screen: its search view hands each query to search(), and its rows redraw when what
 * plays changes, so that the playing one shows the equalizer.
 */
public abstract class SongListFragment extends Fragment {
    /**
     * Set by the subclass in onCreateView; onPlayerChange uses it, so it must exist before the
     * fragment starts.
     */
    protected SongAdapter adapter;

    abstract void search(String text);

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first, so the host's items are replaced by this search menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                search(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Every change of the text searches, not only a submit.
                search(text);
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

    /**
     * Sticky, so a change posted while this screen was stopped is delivered on register in
     * onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPlayerChange(Album album) {
        adapter.notifyDataSetChanged();
        BusProvider.getBus().removeStickyEvent(album);
    }
}
