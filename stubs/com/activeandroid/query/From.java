// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * A select or delete on one table, with an optional where clause whose args are bound as parameters.
 */
public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private String[] args;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    /**
     * For a select: the matching rows. For a delete: deletes them and returns null.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(table);
        if (delete) {
            info.delete(where, args);
            return null;
        }
        return info.select(where, args);
    }
}
