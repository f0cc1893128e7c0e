package app.model;

/**
 * What a MediaItem names: an album, a singer or a category.
 */
public enum ItemType {
    ALBUM, SINGER, CATEGORY
}
