/*
 * A PageCallback for pages of PlaylistItem entries, as PlaylistLoader takes.
 */
package app.core.callback;

import app.model.PlaylistItem;

public interface PlaylistCallback extends PageCallback<PlaylistItem> {
}
