package app.model;

import com.dalrinor.utils.AppSettings;

import org.json.JSONObject;

/**
 * A song as the catalogue sends it; the local store keeps the same JSON, so a song read back from
 * the store is the one that was saved. Numbers come back as strings.
 */
public class Song {
    /**
     * The same object toJson returns, so changes to it change this song.
     */
    private final JSONObject json;
    /**
     * Not part of the JSON, so toJson does not carry it.
     */
    private String filePath;

    public Song(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDuration() {
        return json.optString("duration");
    }

    public String getViews() {
        // Missing counts read as "0" rather than "".
        return json.optString("views", "0");
    }

    public String getDownloads() {
        return json.optString("downloads", "0");
    }

    public String getSize() {
        return json.optString("size", "0");
    }

    public String getCategory() {
        return json.optString("category");
    }

    public String getImageUrl() {
        return AppSettings.absoluteUrl(json.optString("imageUrl"));
    }

    public String getAlbumArt() {
        return AppSettings.absoluteUrl(json.optString("albumArt"));
    }

    public String getUrl() {
        return AppSettings.absoluteUrl(json.optString("url"));
    }

    public String getArtistName() {
        // Null when missing, unlike the text fields above.
        return json.optString("artistName", null);
    }

    public String getAlbumId() {
        // Null when missing, so callers can tell no album from an empty id.
        return json.optString("albumId", null);
    }

    public String getAlbumName() {
        return json.optString("albumName");
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
