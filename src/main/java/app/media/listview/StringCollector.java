/*
 * Appends strings to a private list in call order, keeping duplicates and nulls.
 */
package app.media.listview;

import java.util.ArrayList;
import java.util.List;

/**
 * Collector for String values
 */

public class StringCollector {

    private List<String> items = new ArrayList<>();

    void addItem(String string) {
        items.add(string);
    }
}
