/*
 * A small stand-in for the LitePal library (org.litepal): only the calls this app makes, over
 * Android's SQLite (the database "litepal.db" in the app's databases folder, opened by
 * initialize). One table per record class, named after the class, with a row id and one column
 * per public field (String as TEXT, int as INTEGER); @Column(nullable = false) and
 * @Column(unique = true) become NOT NULL and UNIQUE. Identifiers are quoted (a field may be named
 * "select"); where values are bound parameters. The records have no no-argument constructor: a
 * loaded record is made by calling its first declared constructor with 0 / null for each
 * parameter, then every column is set from the row.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {

    private static SQLiteDatabase sDb;
    private static final Set<Class<?>> sTables = new HashSet<>();

    public static synchronized void initialize(Context context) {
        if (sDb != null) {
            sDb.close();
        }
        sDb = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        sTables.clear();
    }

    /** conditions[0] is the SQL condition with ? marks, the rest are its values. */
    public static Where where(String... conditions) {
        return new Where(conditions);
    }

    public static <T> List<T> findAll(Class<T> type) {
        return query(type, null, null);
    }

    public static class Where {
        private final String mClause;
        private final String[] mArgs;

        Where(String[] conditions) {
            // A name followed by a comparison is a column: quote it ("select" is an SQL keyword).
            mClause = conditions[0].replaceAll("(\\w+)(?=\\s*[=<>!])", "\"$1\"");
            mArgs = Arrays.copyOfRange(conditions, 1, conditions.length);
        }

        public <T> List<T> find(Class<T> type) {
            return query(type, mClause, mArgs);
        }

        public <T> T findFirst(Class<T> type) {
            List<T> list = find(type);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** Used by LitePalSupport.save: returns the row id, or -1 when SQLite refuses the row. */
    public static long save(LitePalSupport record, long id) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(record.getClass())) {
                Object value = field.get(record);
                if (value instanceof Integer) {
                    values.put(quote(field.getName()), (Integer) value);
                } else {
                    values.put(quote(field.getName()), (String) value);
                }
            }
            SQLiteDatabase db = db(record.getClass());
            if (id > 0) {
                return db.update(table(record.getClass()), values, "id = ?", new String[]{String.valueOf(id)}) > 0 ? id : -1;
            }
            return db.insertOrThrow(table(record.getClass()), null, values);
        } catch (SQLException | IllegalAccessException e) {
            return -1;
        }
    }

    /** Used by LitePalSupport.delete. */
    public static int delete(Class<?> type, long id) {
        return db(type).delete(table(type), "id = ?", new String[]{String.valueOf(id)});
    }

    private static <T> List<T> query(Class<T> type, String where, String[] args) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db(type).query(table(type), null, where, args, null, null, "id")) {
            Field id = LitePalSupport.class.getDeclaredField("baseObjId");
            id.setAccessible(true);
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Class<?>[] parameters = constructor.getParameterTypes();
            while (cursor.moveToNext()) {
                Object[] defaults = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    defaults[i] = parameters[i] == int.class ? (Object) 0 : null;
                }
                T record = type.cast(constructor.newInstance(defaults));
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    field.set(record, field.getType() == int.class ? (Object) cursor.getInt(index) : cursor.getString(index));
                }
                id.setLong(record, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                list.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    private static synchronized SQLiteDatabase db(Class<?> type) {
        if (sTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type)
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(quote(field.getName()))
                        .append(field.getType() == int.class ? " INTEGER" : " TEXT");
                Column column = field.getAnnotation(Column.class);
                if (column != null && !column.nullable()) {
                    sql.append(" NOT NULL");
                }
                if (column != null && column.unique()) {
                    sql.append(" UNIQUE");
                }
            }
            sDb.execSQL(sql.append(")").toString());
        }
        return sDb;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String table(Class<?> type) {
        return quote(type.getSimpleName());
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
