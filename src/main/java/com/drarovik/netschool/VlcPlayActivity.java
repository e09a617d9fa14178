/*
 * Concrete player that hands playback, position and length to a VlcVideoView from the layout and
 * receives its end and back events through UiControl. Besides the base class's local play records,
 * it posts learning progress to a server. A timer posts the current position every five minutes,
 * back presses post it as unfinished, and a lesson end posts it as finished before the next lesson
 * from the database starts. A failed post is stored locally through PlayRecordDao.add4Fail.
 */
package com.drarovik.netschool;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drarovik.netschool.app.AppContext;
import com.drarovik.netschool.dao.LessonDao;
import com.drarovik.netschool.dao.PlayRecordDao;
import com.drarovik.netschool.model.JSONCallback;
import com.drarovik.netschool.util.APIUtils;
import com.yyl.videolist.listeners.UiControl;
import com.yyl.videolist.utils.V;
import com.yyl.videolist.video.VlcVideoView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VlcPlayActivity extends PlayBaseActivity implements UiControl {

    private static final String TAG = "vlc_play";
    VlcVideoView vlcVideoView;

    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer timer;

    //播放总长度
    private long playTotal = 0L;
    /**
     * Set by play: 0 when the requested position is at or past the total length, otherwise that
     * position.
     */
    private long firstPlayPosition = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_player);

        vlcVideoView = V.findV(this, R.id.vlc_video);

        vlcVideoView.onAttached(this);
        initUploadRecord();

        ViewServer.get(this).addWindow(this);
    }

    private void initUploadRecord(){

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                learningUpload(false);
            }
        };
        // First upload after 2000 ms, then every 300000 ms (60*5*1000, five minutes). Uploads run
        // on the timer's own thread, which keeps the network call off the UI thread.
        timer.schedule(task, 2000, 60*5*1000);
    }

    private void learningUpload(boolean status){
        learningUpload(lessonId, getPlayTime(), status);
    }

    /**
     * Posts the user, lesson, position in whole seconds and completion flag, and reads the result
     * synchronously; 185000 ms is sent as 185. On failure the same values go into the local
     * database, with status stored as 1 for finished and 0 otherwise.
     */
    private void learningUpload(String lessonId, long playTime, boolean status){

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("randUserId", AppContext.getCurrentUserId());
        parameters.put("lessonId", lessonId);
        parameters.put("pos", playTime/1000);
        parameters.put("status", status); //true:完成播放，false：未完成播放
        Log.d(TAG, parameters.toString());
        JSONCallback<String> callback = new APIUtils.CallbackJSON<>(VlcPlayActivity
                .this, String.class).sendPOSTRequest(getResources(),
                R.string.api_learing_url,parameters);
        if (callback.getSuccess()) {

            Log.d(TAG, "上传成功:" + callback.getMsg() + callback.getData());

        } else{

            Log.d(TAG, "下载网络异常:" + callback.getMsg() + callback.getData());
            PlayRecordDao playRecordDao=new PlayRecordDao();
            playRecordDao.add4Fail(lessonId,(int) (playTime/1000),status?1:0);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the periodic uploads; without it the timer thread would keep posting
        // after the activity is gone.
        if (timer != null) timer.cancel();
        ViewServer.get(this).removeWindow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    public void onBackPressed() {
        // The upload gets its own thread because it waits on the network, while the back press is
        // handled at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                learningUpload(false);
            }
        }).start();
        // The view gets the back press first; the activity closes only when the view does not
        // consume it.
        if (!vlcVideoView.onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean preCreate(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected void play(String lessonName, long pos, Uri uri) {
        Log.d(TAG, "vlcplay: 播放视频大小=>" + getPlayTotalTime());
        if (pos >= getPlayTotalTime())    // 播放到尽头;
            firstPlayPosition = 0;    // 播放跳至头部;
        else
            firstPlayPosition = pos;

        if (uri != null) {
            vlcVideoView.playVideo(uri.toString(), pos);
        }

    }

    @Override
    protected void setPlaySeek(long value) {
    }

    @Override
    protected long getPlayTotalTime() {
        return vlcVideoView.getPlayTotalTime();
    }

    @Override
    protected long getPlayTime() {
        return vlcVideoView.getPlayTime();
    }

    @Override
    protected boolean IsPlay() {
        return vlcVideoView.IsPlay();
    }

    @Override
    protected void pausePlay() {
        Log.d("tag", "pausePlay: ...");
        vlcVideoView.pause();
        // Every pause also saves the current position into the local play record.
        updatePlayRecord(getPlayTime());
    }

    @Override
    protected void updateVolumnValue(int volumnValue) {

    }

    @Override
    protected void updateHandler(int what, PlayBaseActivity mainActivity) {

    }

    /**
     * Called when a lesson ends. It marks the local record as fully played and reports completion
     * for the ended lesson on a new thread. It then asks LessonDao for the next lesson id and
     * restarts source resolution through playNewLesson.
     */
    @Override
    public void onBack() {
        updatePlayRecord(getPlayTotalTime());
        Log.d("tag", "播放结束: ..." + lessonId);
        // Cleared so playNewLesson finds or creates a record by lessonId instead of reusing the
        // record-list entry.
        isRecord = false;
        // The ended lesson and its length are taken before lessonId moves on to the next lesson.
        final String endedLessonId = lessonId;
        final long playTotalTime = getPlayTotalTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                learningUpload(endedLessonId, playTotalTime, true);
            }
        }).start();
        LessonDao lessonDao = new LessonDao();
        // When no next lesson is returned, nothing more is played and lessonId keeps that empty
        // result.
        lessonId = lessonDao.getNextLessonId(lessonId);
        Log.d("tag", "开始下节课程: ..." + lessonId);
        if (!TextUtils.isEmpty(lessonId))
            playNewLesson();

    }

    @Override
    public void realBack() {
        onBackPressed();
    }
}
