/*
 * Stand-in for the VLC video view library's view lookup helper (no registry serves that library).
 */
package com.yyl.videolist.utils;

import android.app.Activity;

public class V {
    @SuppressWarnings("unchecked")
    public static <T> T findV(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
