package app.browse;

import app.model.Song;

import com.dalrinor.utils.DownloadManager;

import java.util.ArrayList;

/**
 * My playlist; a song's menu removes it here.
 */
public class PlaylistFragment extends StoreSongsFragment {
    public PlaylistFragment() {
        // "playlist" names this list to the adapter and to playback.
        super("playlist");
    }

    @Override
    ArrayList<Song> readSongs(DownloadManager store) {
        return store.getPlaylist();
    }
}
