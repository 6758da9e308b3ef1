/*
 * Holds list rows keyed by position index; the controller may swap in a whole new map.
 */
package app.media.listview;

import java.util.concurrent.ConcurrentHashMap;

public class ListEntryStore {
    ConcurrentHashMap<Integer, ListEntry> entries = new ConcurrentHashMap<Integer, ListEntry>();

    public ConcurrentHashMap<Integer, ListEntry> getEntries() {
        return this.entries;
    }
}
