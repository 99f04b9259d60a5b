/*
 * Orders items by sortKey using String.compareTo, which compares UTF-16 code units; both keys must
 * be non-null.
 */
package com.seldenia.database.model;

public final class SortKeyItem implements Comparable {
    public String sortKey;
    public String initial;
    public String letter;
    public int weight;

    @Override
    public final int compareTo(Object other) {
        SortKeyItem item = (SortKeyItem) other;
        return this.sortKey.compareTo(item.sortKey);
    }
}
