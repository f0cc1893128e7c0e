/*
 * A PageCallback for pages of Artist items, as ArtistLoader takes.
 */
package app.core.callback;

import app.model.Artist;

public interface ArtistCallback extends PageCallback<Artist> {
}
