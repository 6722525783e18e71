/*
 * Wraps SQLiteOpenHelper so that a new database file gets its tables from getCreateTableScripts.
 */
package pt.cytafen.core.ggutils.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database in its own file, created from the subclass's scripts, run in order.
 */
public abstract class GGSQLiteDB extends SQLiteOpenHelper {

    public GGSQLiteDB(Context ctx, String fileName, int version, int sessionId) {
        super(ctx, fileName, null, version);
    }

    protected abstract String[] getCreateTableScripts();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Scripts run in array order, so a script that depends on another table must come after
        // that table's script.
        for (String script : getCreateTableScripts()) {
            db.execSQL(script);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDB() {
        return getWritableDatabase();
    }

    public void deleteTableData(String... tables) {
        for (String table : tables) {
            // A null where clause removes every row; the table itself stays.
            getDB().delete(table, null, null);
        }
    }
}
