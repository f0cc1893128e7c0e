/*
 * Requests one page of the "categories" list, optionally narrowed by a query, and parses each
 * entry into a PlaylistItem.
 */
package app.core.loader;

import app.core.callback.PlaylistCallback;
import app.model.PlaylistItem;

/**
 * A page of the catalogue's categories.
 */
public class PlaylistLoader extends PageLoader<PlaylistItem> {
    public PlaylistLoader(PlaylistCallback callback, int page, String query) {
        super(callback, PlaylistItem::new, "categories", page, query);
    }
}
