/*
 * Opens the app's SQLite database and creates its lesson, play_record and learning_fail tables the
 * first time it is opened. LessonDao and PlayRecordDao call getDatabase for every query, so they
 * all go through one cached helper. The helper is rebuilt only when AppContext.getInstance returns
 * a different application object, which keeps a helper from an earlier application from being
 * reused. Version 1 is the only schema, and onUpgrade changes nothing.
 */
package com.drarovik.netschool.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarovik.netschool.app.AppContext;

/**
 * 本地数据库: lessons (filled by the course download), play records and failed progress reports.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "netschool.db";
    private static final int DB_VERSION = 1;
    /**
     * Cached helper, shared by every caller of getDatabase and replaced only when the application
     * instance changes.
     */
    private static DBHelper helper;
    private final AppContext appContext;

    private DBHelper(AppContext appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /** The database of the running application. */
    public static synchronized SQLiteDatabase getDatabase() {
        AppContext appContext = AppContext.getInstance();
        // The synchronized method keeps two threads from building two helpers at once; comparing
        // the application object catches a new application, for example the fresh one each
        // Robolectric test gets.
        if (helper == null || helper.appContext != appContext)
            helper = new DBHelper(appContext);
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // LessonDao.getNextLessonId ranks lessons of one course_id by order_no, so order_no only
        // needs to be unique within a course.
        db.execSQL("CREATE TABLE lesson (id TEXT PRIMARY KEY, course_id TEXT, name TEXT, priority_url TEXT,"
                + " expire_time TEXT, order_no INTEGER)");    // expire_time: yyyy-MM-dd HH:mm:ss
        db.execSQL("CREATE TABLE play_record (id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id TEXT,"
                + " play_time INTEGER NOT NULL DEFAULT 0)");    // play_time: seconds
        // Rows here are progress reports that did not reach the server, kept with their position
        // and finish flag.
        db.execSQL("CREATE TABLE learning_fail (id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id TEXT,"
                + " pos INTEGER, status INTEGER)");    // pos: seconds; status: 1 finished, 0 not
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
