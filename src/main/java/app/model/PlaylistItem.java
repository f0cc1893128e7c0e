package app.model;

import org.json.JSONObject;

/**
 * A category (or a production) of the catalogue.
 */
public class PlaylistItem extends ItemModel {
    public PlaylistItem(JSONObject json) {
        // Only the common fields; no other JSON is read.
        super(json);
    }
}
