/*
 * Reads single lessons and single lesson fields from the local lesson table by lesson id. Every
 * query closes its cursor through try-with-resources, even if a column read throws. A missing row
 * gives null rather than an exception.
 */
package com.drarovik.netschool.dao;

import android.database.Cursor;

import com.drarovik.netschool.model.Lesson;

/**
 * 课程数据访问;
 */
public class LessonDao {

    public Lesson getLesson(String id) {    // null when absent;
        try (Cursor cursor = DBHelper.getDatabase().rawQuery(
                "SELECT id, name, priority_url FROM lesson WHERE id = ?", new String[]{id})) {
            // Only the first matching row counts, and id is the primary key, so at most one row
            // can match.
            return cursor.moveToFirst() ? new Lesson(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        }
    }

    public String getExpireLessonTime(String id) {    // 下载过期时间 yyyy-MM-dd HH:mm:ss;
        return queryString("SELECT expire_time FROM lesson WHERE id = ?", id);
    }

    public String getNextLessonId(String id) {    // 同一课程的下节课, null after the last;
        // For example, course C1 has L1 (order 1), L2 (order 2) and L3 (order 5): from L1 the
        // self-join keeps L2 and L3, and the ordering picks L2; from L3 nothing is greater, so the
        // result is null. Lessons of other courses and lessons with an equal order_no never match.
        return queryString("SELECT n.id FROM lesson l JOIN lesson n ON n.course_id = l.course_id"
                + " AND n.order_no > l.order_no WHERE l.id = ? ORDER BY n.order_no LIMIT 1", id);
    }

    private String queryString(String sql, String id) {
        try (Cursor cursor = DBHelper.getDatabase().rawQuery(sql, new String[]{id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
