// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Delete().from(C.class).where(sql, args).execute()} deletes the matching rows of C's table.
 */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
