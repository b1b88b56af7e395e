/*
 * Applies a JSON batch of table changes, read from a stream, to a named SQLite database. readJson
 * opens the database through DBOpenHelper and walks the "result" array of the top-level object.
 * For each entry it builds SQL with string-bound placeholders: one statement per row for insert
 * and replace_insert, one per entry for update and delete. In compatible mode filterColumns drops
 * keys the target table lacks, using a static per-table column cache that clearCompatibleCache
 * empties. readJson is synchronized on the class, so batches from different threads run one at a
 * time.
 */
package com.zalrevio.plugin.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrevio.core.utils.DBOpenHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class SqliteHelper {

    /**
     * Maps each table name to its lowercase column names. filterColumns fills it lazily and only
     * adds absent tables, so a schema change is seen only after clearCompatibleCache.
     */
    private static ConcurrentHashMap<String, List<String>> tableCache = new ConcurrentHashMap<>();

    /**
     * 清空当前数据库信息缓存
     */
    public static void clearCompatibleCache() {
        tableCache.clear();
    }

    /**
     * 解析json文件并写入相关数据库
     * @param dbName 数据库名
     * @param in     读取流
     * @param compatible  是否兼容, 【兼容模式】会过滤掉表中不存在的字段
     * @param useTx     是否启用事务
     */
    public static synchronized void readJson(String dbName, InputStream in, boolean compatible, boolean useTx) throws RuntimeException {
        // The finally block closes this database through DBOpenHelper, so it is closed even when
        // parsing or SQL fails.
        SQLiteDatabase db = DBOpenHelper.getInstance().open(dbName);
        if (useTx) {
            // With useTx the whole batch commits or rolls back as one unit. A missing or empty
            // "result" array skips setTransactionSuccessful, but nothing was written anyway.
            db.beginTransactionNonExclusive();
        }
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(in);
            // Expected shape is e.g.
            // {"result":[{"operation":"insert","table":"t","rows":[{"a":1}]}]}. A non-object root
            // throws, and a missing "result" key gives null, which the check below handles.
            JsonArray ja = JsonParser.parseReader(isr)
                    .getAsJsonObject()
                    .getAsJsonArray("result");
            if (ja != null && ja.size() != 0) {
                for (int i = 0; i < ja.size(); i++) {
                    JsonObject obj = ja.get(i).getAsJsonObject();
                    String operation = obj.get("operation").getAsString();
                    String tableName = obj.get("table").getAsString();
                    // 拼接SQL，支持 insert update delete replace
                    switch (operation) {
                        case "insert": {
                            // The conflict clause is inserted as written, so "REPLACE" yields
                            // "INSERT OR REPLACE INTO ...".
                            String conflict = optStringItem(obj, "onconflict");
                            JsonArray rowsArray = obj.get("rows").getAsJsonArray();
                            for (int j = 0; j < rowsArray.size(); j++) {
                                // The header is rebuilt for every row because appendRows appends
                                // to it, and rows may carry different keys, so each row compiles
                                // its own statement.
                                StringBuilder header = new StringBuilder("INSERT");
                                if (!TextUtils.isEmpty(conflict)) {
                                    header.append(" OR ").append(conflict);
                                }
                                try (SQLiteStatement stat = appendRows(compatible, db, header, tableName, rowsArray, j)) {
                                    // executeInsert returns the new rowid, or -1 when the insert
                                    // failed without throwing.
                                    long result = stat.executeInsert();
                                    Timber.d("insert result: %s", result);
                                }
                            }
                        }
                        break;
                        case "update": {
                            String conflict = optStringItem(obj, "onconflict");
                            String cond = optStringItem(obj, "condition");
                            JsonObject setArray = obj.get("set").getAsJsonObject();
                            StringBuilder sql = new StringBuilder("UPDATE");
                            if (!TextUtils.isEmpty(conflict)) {
                                sql.append(" OR ").append(conflict);
                            }
                            sql.append(" ").append(tableName).append(" SET ");
                            // In compatible mode unknown keys are dropped. If none match, the
                            // original key set comes back unchanged.
                            Collection<String> column = filterColumns(db, tableName, setArray.keySet(), compatible);
                            List<String> bindArgs = new ArrayList<>();
                            for (String key : column) {
                                String v = optValue(setArray.get(key));
                                // The set {"name":"a","age":3} builds " 'name' = ?, 'age' = ?,"
                                // with bind args "a" and "3", before the trailing comma is
                                // removed.
                                sql.append(" '").append(key).append("' = ?,");
                                bindArgs.add(v);
                            }
                            // An empty "set" object leaves no comma, so lastIndexOf gives -1 and
                            // deleteCharAt throws; this surfaces as the RuntimeException below.
                            sql.deleteCharAt(sql.lastIndexOf(","));
                            if (!TextUtils.isEmpty(cond)) {
                                // The condition is raw SQL text appended as written. Without it
                                // every row of the table is updated.
                                sql.append(" WHERE ").append(cond);
                            }
                            Timber.d("sql: %s", sql);
                            SQLiteStatement stat = db.compileStatement(sql.toString());
                            for (int a = 0; a < bindArgs.size(); a++) {
                                String v = bindArgs.get(a);
                                // Null values are left unbound, and SQLite treats an unbound
                                // parameter as NULL, so a JSON null stores NULL.
                                if (v != null) {
                                    stat.bindString(a + 1, v);
                                }
                            }
                            int result = stat.executeUpdateDelete();
                            Timber.d("update result: %s", result);
                        }
                        break;
                        case "delete": {
                            // With no "condition" the statement deletes every row in the table.
                            StringBuilder sql = new StringBuilder("DELETE FROM ");
                            sql.append(tableName);
                            String cond = optStringItem(obj, "condition");
                            if (!TextUtils.isEmpty(cond)) {
                                sql.append(" WHERE ").append(cond);
                            }
                            Timber.d("sql: %s", sql);
                            int result = db.compileStatement(sql.toString()).executeUpdateDelete();
                            Timber.d("delete result: %s", result);
                        }
                        break;
                        case "replace_insert": {
                            JsonArray rowsArray = obj.get("rows").getAsJsonArray();
                            for (int j = 0; j < rowsArray.size(); j++) {
                                // REPLACE removes any row that conflicts on a unique key and then
                                // inserts. execute() is used because no rowid is read back.
                                try (SQLiteStatement stat = appendRows(compatible, db, new StringBuilder("REPLACE"), tableName, rowsArray, j)) {
                                    stat.execute();
                                }
                                Timber.d("replace_insert");
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                if (useTx) {
                    db.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            // Any JSON shape or SQL error becomes an unchecked exception. When useTx is set, the
            // finally block then ends the transaction unmarked, which rolls the batch back.
            throw new RuntimeException(e);
        } finally {
            if (useTx) {
                db.endTransaction();
            }
            DBOpenHelper.getInstance().close(dbName);
            TransferRunnable.close(isr);
        }
    }

    /**
     * 拼接 INSERT 和 REPLACE 的 SQL，
     * @param compatible 是否兼容
     */
    private static SQLiteStatement appendRows(boolean compatible, SQLiteDatabase db, StringBuilder sb, String tableName, JsonArray rows, int index) {
        // Produces e.g. "INSERT INTO t ( 'id', 'name') VALUES (?,?)" for row {"id":5,"name":null},
        // with args ["5", null]; the null stays unbound. The caller must close the returned
        // statement, as both callers do with try-with-resources.
        List<String> args = new ArrayList<>();
        sb.append(" INTO ").append(tableName).append(" (");
        JsonObject rowsObj = rows.get(index).getAsJsonObject();
        Collection<String> column = filterColumns(db, tableName, rowsObj.keySet(), compatible);
        // Names and placeholders both iterate the same column collection, so the i-th placeholder
        // binds the i-th column's value.
        for (String key : column) {
            sb.append(" '").append(key).append("',");
        }
        // An empty row object has no comma to remove and throws here, as in the update branch.
        sb.deleteCharAt(sb.lastIndexOf(","));
        sb.append(") VALUES (");
        for (String key : column) {
            sb.append("?,");
            args.add(optValue(rowsObj.get(key)));
        }
        sb.deleteCharAt(sb.lastIndexOf(","));
        sb.append(")");
        SQLiteStatement stat = db.compileStatement(sb.toString());
        for (int a = 0; a < args.size(); a++) {
            String v = args.get(a);
            if (v != null) {
                stat.bindString(a + 1, v);
            }
        }
        Timber.d("sql: %s %s", sb, args.toString());
        return stat;
    }

    /**
     * Primitives give their text, so 3 becomes "3" and true becomes "true". JSON null gives null,
     * which is left unbound. Objects and arrays make getAsString throw and fall back to their JSON
     * text, e.g. {"k":1}.
     */
    private static String optValue(JsonElement item) {
        try {
            if (item.isJsonNull()) {
                return null;
            }
            return item.getAsString();
        } catch (Exception e) {
            return item.toString();
        }
    }

    /**
     * Returns null when the key is absent and the text of a primitive otherwise. Objects, arrays
     * and an explicit JSON null make getAsString throw and return their JSON text, the last being
     * "null".
     */
    private static String optStringItem(JsonObject obj, String key) {
        JsonElement item = obj.get(key);
        String value = null;
        if (item != null) {
            try {
                value = item.getAsString();
            } catch (Exception e) {
                return item.toString();
            }
        }
        return value;
    }

    /**
     * @param compatible 是否兼容，true 时将检测字段并自动过滤掉不存在的字段
     */
    private static Collection<String> filterColumns(SQLiteDatabase db, String tableName, Collection<String> set, boolean compatible) {
        // In non-compatible mode keys pass through untouched, including ones the table does not
        // have.
        if (!compatible) {
            return set;
        }
        List<String> result = new ArrayList<>();
        List<String> tableInfo = tableCache.get(tableName);
        if (tableInfo == null) {
            tableInfo = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (!TextUtils.isEmpty(name)) {
                            tableInfo.add(name.toLowerCase());
                        }
                    } while (cursor.moveToNext());
                } else {
                    return set;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Only lookups that found at least one row are cached.
            tableCache.put(tableName, tableInfo);
        }
        for (String key : set) {
            // Matching ignores case, but the key keeps its original spelling in the result.
            String lowerKey = key.toLowerCase();
            if (tableInfo.contains(lowerKey)) {
                result.add(key);
            }
        }
        // For a table (id, name), keys {ID, x} give [ID], while keys {x} match nothing and return
        // {x}, so the SQL still uses every key.
        return result.size() > 0 ? result : set;
    }
}
