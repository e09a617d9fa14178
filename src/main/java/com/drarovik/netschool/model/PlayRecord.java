/*
 * Holds one play record: its row id as text, the lesson id and the position in whole seconds. It
 * is Serializable, so a list of records can travel in an Intent extra, as the player test does
 * with ycl_modify_record.
 */
package com.drarovik.netschool.model;

import java.io.Serializable;

/**
 * 播放记录; the play time is in whole seconds.
 */
public class PlayRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String lessonId;
    private final int playTime;

    public PlayRecord(String id, String lessonId, int playTime) {
        this.id = id;
        this.lessonId = lessonId;
        this.playTime = playTime;
    }

    public String getId() {
        return id;
    }

    public String getLessonId() {
        return lessonId;
    }

    public int getPlayTime() {
        return playTime;
    }
}
