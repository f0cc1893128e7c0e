package app.model;

import org.json.JSONObject;

/**
 * An album of the catalogue; PlayerService also posts an empty one on the bus when what plays
 * changes.
 */
public class Album extends ItemModel {
    private final String artist;

    public Album(JSONObject json) {
        super(json);
        // optString gives "" when artist is missing, never null.
        artist = json.optString("artist");
    }

    public String getArtist() {
        return artist;
    }
}
