// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Select().from(C.class).execute()} reads every row of C's table.
 */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
