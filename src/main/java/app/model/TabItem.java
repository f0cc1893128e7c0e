package app.model;

/**
 * One dashboard tab: its page type ("0" to "4"), its title and its icon.
 */
public class TabItem {
    private final String type;
    private final String title;
    private final int icon;

    public TabItem(String type, String title, int icon) {
        this.type = type;
        this.title = title;
        this.icon = icon;
    }

    public int getType() {
        // Parsed on every call: "3" gives 3, and a non-numeric type throws NumberFormatException.
        return Integer.parseInt(type);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The tab's icon resource.
     */
    public int getIcon() {
        return icon;
    }
}
