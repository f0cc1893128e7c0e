/*
 * Lists the recently played songs read from the local store through StoreSongsFragment, under the
 * source name "recent".
 */
package app.browse;

import app.model.Song;

import com.dalrinor.utils.DownloadManager;

import java.util.ArrayList;

/**
 * The songs played lately, the latest first.
 */
public class RecentFragment extends StoreSongsFragment {
    public RecentFragment() {
        super("recent");
    }

    @Override
    ArrayList<Song> readSongs(DownloadManager store) {
        return store.getRecent();
    }
}
