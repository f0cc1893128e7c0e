package app.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A catalogue entry with an id, a name and a picture, read from the catalogue's JSON.
 */
public class ItemModel implements Serializable {
    private final String id;
    private final String name;
    private final String imageUrl;

    public ItemModel(JSONObject json) {
        // Missing fields read as "", so these getters never return null.
        id = json.optString("id");
        name = json.optString("name");
        imageUrl = json.optString("imageUrl");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        // Stored as sent and made absolute on each read.
        return com.dalrinor.utils.AppSettings.absoluteUrl(imageUrl);
    }
}
