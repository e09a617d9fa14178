/*
 * Holds a lesson read from the lesson table: its id, its name and the address to play it from. It
 * is Serializable, so it can be passed as an Intent extra.
 */
package com.drarovik.netschool.model;

import java.io.Serializable;

/**
 * 课程;
 */
public class Lesson implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final String priorityUrl;    // 优先(远程)播放地址;

    public Lesson(String id, String name, String priorityUrl) {
        this.id = id;
        this.name = name;
        this.priorityUrl = priorityUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPriorityUrl() {
        return priorityUrl;
    }
}
