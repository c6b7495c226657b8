/*
 * Pairs a list of all items with the subset that passes a filter, plus the comparator and filter
 * callers use to fill them; it sorts nothing itself, and size and indexOf look only at
 * visibleItems.
 */
package app.billing.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedList<T> {
    public interface Filter<T> {
        public boolean accept(T obj);
    }
    // every item, kept in comparator order
    public List<T> allItems = new ArrayList<>();
    // the items of allItems that pass the filter
    public List<T> visibleItems = new ArrayList<>();
    public Comparator<T> comparator;
    public Filter<T> filter;

    public int size() {
        return visibleItems.size();
    }

    public int indexOf(T entry) {
        Comparator<T> comparator = this.comparator;
        if(comparator==null) {
            throw new IllegalStateException();
        }
        // Binary search, so visibleItems must already be in comparator order.
        int select = Collections.binarySearch(visibleItems, entry, comparator);
        if(select < 0) {
            return -1;
        }
        return select;
    }
}
