package app.core.loader;

import app.core.callback.PageCallback;
import app.model.Song;

import java.util.Arrays;

/**
 * A page of songs in the order a list type asks for: "" newest first, "popular" most downloaded,
 * "view" most viewed, "request" the requested songs; filters narrow it (an album, an artist, a
 * category).
 */
public class SongLoader extends PageLoader<Song> {
    public SongLoader(PageCallback<Song> callback, String type, String query, int page, String... filters) {
        // type must not be null, since withOrder calls equals on it.
        super(callback, Song::new, "songs", page, query, withOrder(type, filters));
    }

    private static String[] withOrder(String type, String[] filters) {
        String[] order;
        if (type.equals("popular")) {
            order = new String[]{"_sort", "downloads", "_order", "desc"};
        } else if (type.equals("view")) {
            order = new String[]{"_sort", "views", "_order", "desc"};
        } else if (type.equals("request")) {
            order = new String[]{"request", "true", "_sort", "id", "_order", "desc"};
        } else {
            order = new String[]{"_sort", "id", "_order", "desc"};
        }
        // Order pairs come first, then the filters: type "view" with {"albumId", "7"} gives
        // _sort=views&_order=desc&albumId=7.
        String[] all = Arrays.copyOf(order, order.length + filters.length);
        System.arraycopy(filters, 0, all, order.length, filters.length);
        return all;
    }
}
