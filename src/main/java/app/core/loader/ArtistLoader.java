/*
 * Loads one page of the "artists" list, with an optional query, and parses each entry as an
 * Artist.
 */
package app.core.loader;

import app.core.callback.ArtistCallback;
import app.model.Artist;

public class ArtistLoader extends PageLoader<Artist> {
    public ArtistLoader(ArtistCallback callback, String query, int page) {
        super(callback, Artist::new, "artists", page, query);
    }
}
