// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here.
package com.activeandroid;

/**
 * Base class of the stored types. Subclasses carry {@code @Table} and {@code @Column} and need a
 * no-arg constructor.
 */
public abstract class Model {
    /**
     * Inserts the row.
     */
    public final void save() {
        // This stub always inserts and returns nothing, unlike ActiveAndroid, which updates rows
        // already saved and returns the id.
        TableInfo.of(getClass()).save(this);
    }
}
