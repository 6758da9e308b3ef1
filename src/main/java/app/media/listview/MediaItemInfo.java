package app.media.listview;

public class MediaItemInfo {
    String name;
    String secondaryName;
    int index;
    int reserved;
    public float signalStrength;
    public int genre;
    public int frequency;
    // the radio's audio source number while this is the current station
    public int source;
    Boolean flagged;
    /**
     * position and enabled are stored as index and flagged. signalStrength arrives as an int and is
     * widened to float.
     */
    public MediaItemInfo(String name, String secondaryName, int position, Boolean enabled, int frequency, int genre, int signalStrength) {
        this.name = name;
        this.secondaryName = secondaryName;
        this.index = position;
        this.flagged = enabled;
        this.frequency = frequency;
        this.genre = genre;
        this.signalStrength = signalStrength;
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
