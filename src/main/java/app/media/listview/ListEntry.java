/*
 * Holds one list row: title, subtitle, flag and position index. The constructor keeps only those
 * four of its nine arguments, and the controller shifts index as rows move.
 */
package app.media.listview;

import android.media.Image;

public class ListEntry {
    String title;
    String subtitle;
    Boolean flagged;
    int index;
    public ListEntry(String title, String subtitle, Boolean flagged, String duration, String time, String path, Image art, int index, int itemType) {
        this.title = title;
        this.subtitle = subtitle;
        this.flagged = flagged;
        this.index = index;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public Boolean getFlagged() {
        return this.flagged;
    }
}
