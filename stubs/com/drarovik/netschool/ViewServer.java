/*
 * Stand-in for ViewServer, the window server for the hierarchy-viewer tool, a host that can't run
 * here: it only keeps the registered windows and the focused one, and serves nothing.
 */
package com.drarovik.netschool;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {
    private static ViewServer server;
    private final List<View> windows = new ArrayList<>();
    private View focusedWindow;

    public static synchronized ViewServer get(Context context) {
        if (server == null) server = new ViewServer();
        return server;
    }

    public synchronized void addWindow(Activity activity) {
        windows.add(activity.getWindow().getDecorView());
    }

    public synchronized void removeWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        windows.remove(window);
        if (focusedWindow == window) focusedWindow = null;
    }

    public synchronized void setFocusedWindow(Activity activity) {
        focusedWindow = activity.getWindow().getDecorView();
    }
}
