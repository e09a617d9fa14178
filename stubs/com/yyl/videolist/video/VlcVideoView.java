/*
 * Stand-in for the VLC video view library's VlcVideoView (no registry serves that library, and its
 * native player can't run here): a SurfaceView that plays through Android's own MediaPlayer and
 * tells its UiControl when the media has played to its end.
 */
package com.yyl.videolist.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yyl.videolist.listeners.UiControl;

public class VlcVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VlcVideoView";
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private volatile boolean prepared;
    private UiControl uiControl;

    public VlcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (uiControl != null) uiControl.onBack();
            }
        });
    }

    public void onAttached(UiControl control) {
        this.uiControl = control;
    }

    /** Plays url from pos milliseconds. */
    public void playVideo(String url, final long pos) {
        prepared = false;
        mediaPlayer.reset();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pos > 0) mp.seekTo((int) pos);
                mp.start();
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playVideo: " + url, e);
        }
    }

    public long getPlayTime() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getPlayTotalTime() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean IsPlay() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (IsPlay()) mediaPlayer.pause();
    }

    /** Whether the view used the back key itself: it has no full-screen mode to leave, so never. */
    public boolean onBackPressed(Activity activity) {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.setDisplay(null);
    }
}
