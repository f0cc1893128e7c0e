/*
 * A plain mutable holder: each field is set one by one through its setter and none is checked, so
 * a getter returns null until its field is set. Being Serializable, it can be put into an Intent
 * or Bundle, which needs every field to stay serializable; ItemType, an enum, is.
 */
package app.model;

import java.io.Serializable;

/**
 * What SongDetailActivity shows the songs of; when id is "0", key names it instead (an album's id
 * or an artist's name).
 */
public class MediaItem implements Serializable {
    private ItemType type;
    private String id;
    private String name;
    private String subtitle;
    private String imageUrl;
    private String key;

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
