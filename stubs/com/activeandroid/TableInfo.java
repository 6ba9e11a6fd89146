// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class, read from its annotations; fields are read and set by reflection.
 * Field types: String, int and long.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    private final Class<? extends Model> type;
    private final String name;
    private final String idName;
    private final List<Field> fields = new ArrayList<Field>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        name = table.name();
        idName = table.id();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    /**
     * Returns the table of the class, creating it in the database on first use.
     */
    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            info.create();
            tables.put(type, info);
        }
        return info;
    }

    static synchronized void clear() {
        tables.clear();
    }

    private void create() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (\"").append(idName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", \"").append(column.name()).append("\" ").append(sqlType(field.getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
        }
        ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
    }

    private static String sqlType(Class<?> c) {
        // Only String maps to TEXT, and every other type maps to INTEGER and is read back as int,
        // long or String; ActiveAndroid also handles booleans, floating point, dates, blobs and
        // Model references.
        return c == String.class ? "TEXT" : "INTEGER";
    }

    void save(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ActiveAndroid.getDatabase().insert(quoted(name), null, values);
    }

    /**
     * Rows matching the where clause (null for all), as new instances with their fields filled.
     */
    public <T extends Model> List<T> select(String where, String[] args) {
        List<T> result = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().query(quoted(name), null, where, args, null, null, null);
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    if (!cursor.isNull(index)) {
                        field.set(model, read(cursor, index, field.getType()));
                    } else if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                }
                @SuppressWarnings("unchecked")
                T t = (T) model;
                result.add(t);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static Object read(Cursor cursor, int index, Class<?> c) {
        if (c == int.class || c == Integer.class) {
            return cursor.getInt(index);
        }
        if (c == long.class || c == Long.class) {
            return cursor.getLong(index);
        }
        return cursor.getString(index);
    }

    /**
     * Deletes the rows matching the where clause (null for all).
     */
    public void delete(String where, String[] args) {
        ActiveAndroid.getDatabase().delete(quoted(name), where, args);
    }

    private static String quoted(String identifier) {
        return "\"" + identifier + "\"";
    }
}
