/*
 * A PageCallback for pages of Album items, as AlbumLoader takes.
 */
package app.core.callback;

import app.model.Album;

public interface AlbumCallback extends PageCallback<Album> {
}
