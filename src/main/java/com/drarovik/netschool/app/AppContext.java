package com.drarovik.netschool.app;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 应用上下文; the DAOs and DownloadFactory reach the app's context through {@link #getInstance()}.
 */
public class AppContext extends Application {
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * 当前登录用户ID; the app's sign-in keeps it in the "newcourse" preferences, null when nobody is signed in.
     */
    public static String getCurrentUserId() {
        return instance.getSharedPreferences("newcourse", Context.MODE_PRIVATE).getString("user_id", null);
    }

    public boolean isNetworkConnected() {    // 网络是否连接;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public AudioManager getAudioManager() {    // 声频服务;
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
}
