package app.core.loader;

import app.core.callback.AlbumCallback;
import app.model.Album;

/**
 * A page of albums, of one production when its id is given.
 */
public class AlbumLoader extends PageLoader<Album> {
    public AlbumLoader(AlbumCallback callback, String query, String productionId, int page) {
        // An empty productionId leaves the filter out, listing all albums.
        super(callback, Album::new, "albums", page, query, "productionId", productionId);
    }
}
