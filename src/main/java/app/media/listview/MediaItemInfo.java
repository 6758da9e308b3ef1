package app.media.listview;

public class MediaItemInfo {
    String name;
    String secondaryName;
    int index;
    int reserved;
    public float scale;
    public int size;
    public int offset;
    Boolean flagged;
    /**
     * position and enabled are stored as index and flagged. scale arrives as an int and is widened
     * to float.
     */
    public MediaItemInfo(String name, String secondaryName, int position, Boolean enabled, int offset, int size, int scale) {
        this.name = name;
        this.secondaryName = secondaryName;
        this.index = position;
        this.flagged = enabled;
        this.offset = offset;
        this.size = size;
        this.scale = scale;
    }

    /**
     * The int field is boxed, so this never returns null.
     */
    public Integer getIndex() {
        return this.index;
    }

    public String getSecondaryName() {
        return this.secondaryName;
    }

    public String getName() {
        return this.name;
    }

    public Boolean isFlagged() {
        return this.flagged;
    }
}
