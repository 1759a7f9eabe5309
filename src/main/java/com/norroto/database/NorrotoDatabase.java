/*
 * Opens the SQLite database through SQLiteOpenHelper. It creates the full-text search tables on a
 * fresh install and adds the summary table when an older version is upgraded. Every writable open
 * turns on foreign-key checks, and a static helper tests whether a table can be queried.
 */
package com.norroto.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norroto.NorrotoContext;

public class NorrotoDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the old and
     * new numbers.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "tb_textbook";

    public NorrotoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Only a fresh install creates tb_publicationpage; tb_publication_summary is created here
        // too, and by onUpgrade for databases made before it.
        database.execSQL("create virtual table tb_publicationpage using fts4(" +
                "publicationId VARCHAR(32), " +
                "page VARCHAR(32) null, " +
                "pageIndex INTEGER null, " +
                "downloadUnitId VARCHAR(32) null, " +
                "sectionPath VARCHAR(255) null, " +
                "fileId VARCHAR(32), profile VARCHAR(32), content TEXT, normalizedContent TEXT);");
        database.execSQL("create virtual table if not exists tb_publication_summary using fts4(login VARCHAR(255), publicationId CHAR(32), versionId CHAR(32), friendlyId VARCHAR(255), content TEXT, searchContent TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, runs this same statement, and "if not exists"
        // makes a repeat harmless. If the statement throws, endTransaction runs without the
        // success mark, so the work rolls back and the exception still leaves the method.
        try {
            database.beginTransaction();
            database.execSQL("create virtual table if not exists tb_publication_summary using fts4(login VARCHAR(255), publicationId CHAR(32), versionId CHAR(32), friendlyId VARCHAR(255), content TEXT, searchContent TEXT)");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Returns true when selecting from the table succeeds. Any exception, not only a missing
     * table, gives false.
     */
    public static boolean tableExists(String tableName) {
        try {
            Cursor cursor = NorrotoContext.getReadableDatabase().query(tableName, null, null, null, null, null, null);
            cursor.close();
            return true;
        } catch (Exception exc) {
            return false;
        }
    }
}
