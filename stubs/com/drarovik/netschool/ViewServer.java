/*
 * Stand-in for ViewServer, the window server for the hierarchy-viewer tool, a host that can't run
 * here: it takes the registered and focused windows and serves nothing.
 */
package com.drarovik.netschool;

import android.app.Activity;
import android.content.Context;

public class ViewServer {
    private static final ViewServer server = new ViewServer();

    public static ViewServer get(Context context) {
        return server;
    }

    public void addWindow(Activity activity) {
    }

    public void removeWindow(Activity activity) {
    }

    public void setFocusedWindow(Activity activity) {
    }
}
