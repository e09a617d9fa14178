/*
 * Stores and reads lesson play positions in seconds, and keeps progress reports that could not be
 * uploaded. add creates an empty record and returns its id, and updatePlayTime needs that id to
 * write a position later. getPlayRecordByLession returns the newest record of a lesson.
 */
package com.drarovik.netschool.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.drarovik.netschool.model.PlayRecord;

/**
 * 播放记录数据访问; play times are in seconds.
 */
public class PlayRecordDao {

    public PlayRecord getPlayRecordByLession(String lessonId) {    // null when none;
        // When a lesson has several records, the highest id wins; for example, rows 3 and 7 for L1
        // give row 7.
        try (Cursor cursor = DBHelper.getDatabase().rawQuery(
                "SELECT id, lesson_id, play_time FROM play_record WHERE lesson_id = ? ORDER BY id DESC LIMIT 1",
                new String[]{lessonId})) {
            return cursor.moveToFirst() ? new PlayRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2)) : null;
        }
    }

    public String add(String lessonId) {    // 新增记录, returns its id;
        ContentValues values = new ContentValues();
        values.put("lesson_id", lessonId);
        // play_time is left to its default of 0. The returned text is the new rowid, for example
        // "1" for the first row, and insertOrThrow throws an SQLException instead of returning -1.
        return String.valueOf(DBHelper.getDatabase().insertOrThrow("play_record", null, values));
    }

    public void updatePlayTime(String id, int playTime) {
        ContentValues values = new ContentValues();
        values.put("play_time", playTime);
        // An id that matches no row updates nothing and raises no error.
        DBHelper.getDatabase().update("play_record", values, "id = ?", new String[]{id});
    }

    /**
     * status follows the learning_fail column: 1 means finished and 0 means not finished; pos is
     * in seconds.
     */
    public void add4Fail(String lessonId, int pos, int status) {    // 上传失败的学习进度;
        ContentValues values = new ContentValues();
        values.put("lesson_id", lessonId);
        values.put("pos", pos);
        values.put("status", status);
        DBHelper.getDatabase().insertOrThrow("learning_fail", null, values);
    }
}
