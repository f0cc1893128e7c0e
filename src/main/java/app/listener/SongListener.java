package app.listener;

/**
 * What a song list tells its screen: a song was tapped (its position in the unfiltered list), or
 * the list changed (its last song was removed).
 */
public interface SongListener {
    /**
     * position indexes the screen's full song list, not the filtered rows.
     */
    void onSongClick(int position);

    void onSongsChanged();
}
