/*
 * Base activity for a lesson player. On create it runs the subclass's preCreate, keeps the screen
 * on, caches the music stream's maximum volume and reads the lesson id, name, URL, record id and
 * the lesson and record lists from the launching intent. On every start, playNewLesson runs a
 * background task. The task finds the resume position from a play record and picks a source: a
 * downloaded file whose lesson has not expired, otherwise the lesson's priority URL when the
 * network is up, or the intent's URL when the lesson is not in the local database. A resolved Uri
 * goes to the subclass's play, while any other result is shown in a dialog that closes the
 * activity. Play-record inserts and updates run on a shared single-thread executor.
 */
package com.drarovik.netschool;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.drarovik.netschool.app.AppContext;
import com.drarovik.netschool.dao.LessonDao;
import com.drarovik.netschool.dao.PlayRecordDao;
import com.drarovik.netschool.model.Lesson;
import com.drarovik.netschool.model.PlayRecord;
import com.drarovik.netschool.util.DownloadFactory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * <code>PlayBaseActivity</code><br/>
 * 播放器基类；
 */
public abstract class PlayBaseActivity extends AppCompatActivity {
    private static final String TAG = "PlayBaseActivity";
    private static final long TIMER_DELAY = 500;
    private static final long TIMER_PERIOD = 1000;
    protected static final int MSG_TYPE_PLAYPROGRESS = 0;
    /**
     * Static, so one single-thread executor serves every player activity in the process. Record
     * inserts and updates queued on it run in submission order and never in parallel.
     */
    private static final ExecutorService pools = Executors.newSingleThreadExecutor();
    private SurfaceView playView;
    private GestureDetector gestureDetector;
    private PopupWindow topBar;        // 顶部浮动条
    private PopupWindow footerBar;        // 底部浮动条
    private Timer timer;
    /**
     * Set once in onCreate. It stays 0 when no AudioManager is available, and then setVolumnValue
     * rejects every value.
     */
    private int maxVolumnValue;            // 声道最大值;
    protected String lessonId;            // 播放课程ID;
    protected String lessonUrl;            // 课程播放地址；
    /**
     * When true, playNewLesson takes the lesson and position from listRecord at positionRecord
     * instead of looking up a record by lesson id.
     */
    protected boolean isRecord;    // 是否为播放记录;
    /**
     * Written on the UI thread from the intent, on the background task from a found record, and on
     * the executor thread by addPlayRecord. updatePlayRecord does nothing while it is blank.
     */
    protected String recordId;            // 播放记录ID;
    protected String lessonName;        // 课程名称;
    protected List<Lesson> list;        //课程列表
    /**
     * -1 when the intent carries no ycl_modify_position.
     */
    protected int position;                //课程位置
    protected List<PlayRecord> listRecord;
    /**
     * -1 when the intent carries no ycl_modify_record_position. It indexes listRecord in record
     * mode.
     */
    protected int positionRecord;
    /**
     * Resume position in milliseconds. Records store seconds, so playNewLesson multiplies by 1000;
     * a 90-second record gives 90000.
     */
    protected long pos;                    //播放时间点
    /**
     * Called in onCreate right after super.onCreate. Returning false skips the keep-screen-on
     * flag, the volume read and the intent loading.
     */
    protected abstract boolean preCreate(Bundle savedInstanceState);

    protected abstract boolean IsPlay();    // 是否正在播放;

    protected abstract long getPlayTotalTime();    // 获取播放总时长;

    protected abstract long getPlayTime();    // 获取当前播放时长;

    /**
     * Called on the UI thread from onPostExecute with the resolved Uri and pos in milliseconds.
     */
    protected abstract void play(String lessonName, long pos, Uri uri);    // 播放(视频名称,播放位置,播放地址)

    protected abstract void pausePlay();    // 暂停播放

    protected abstract void setPlaySeek(long value);    // 播放跳播

    protected abstract void updateVolumnValue(int volumnValue);    // 更新声频值;

    protected abstract void updateHandler(int what, PlayBaseActivity mainActivity);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: 重载创建...");
        if (!preCreate(savedInstanceState)) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        // 保持屏幕常亮;
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            maxVolumnValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        loadIntentData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {    // 配置变更;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A missing string extra leaves its field null. The serializable extras are cast unchecked to
     * List<Lesson> and List<PlayRecord>.
     */
    private void loadIntentData() {    // 加载意图数据;
        Intent intent = getIntent();
        if (intent != null) {
            this.lessonId = intent.getStringExtra("lesson_id");
            this.lessonName = intent.getStringExtra("lesson_name");
            this.lessonUrl = intent.getStringExtra("lesson_play_url");
            this.recordId = intent.getStringExtra("lesson_record_id");
            // isRecord is only switched on here and stays false when the extra is absent or empty.
            if (!TextUtils.isEmpty(this.recordId))
                isRecord = true;
            list = (List<Lesson>) intent.getSerializableExtra("ycl_modify");
            position = intent.getIntExtra("ycl_modify_position", -1);
            listRecord = (List<PlayRecord>) intent.getSerializableExtra("ycl_modify_record");
            positionRecord = intent.getIntExtra("ycl_modify_record_position", -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the activity resolves the source and resume
        // position again.
        playNewLesson();

    }

    /**
     * Subclasses also call this after changing lessonId to move to another lesson. The task reads
     * and writes activity fields from a background thread and returns either a Uri to play or a
     * String to show.
     */
    protected void playNewLesson() {

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    Log.d(TAG, "doInBackground: 后台数据查询播放数据...");
                    // Reset first so a lesson without a record starts at the beginning rather than
                    // at the previous lesson's position.
                    pos = 0;
                    PlayRecordDao playRecordDao = new PlayRecordDao();
                    // Record mode: lessonId and position come from the chosen listRecord entry,
                    // while recordId stays as the intent gave it.
                    if (isRecord) {
                        Log.d(TAG, "doInBackground: 根据播放记录加载数据=>" + recordId);
                        PlayRecord playRecord = listRecord.get(positionRecord);
                        if (playRecord != null) {
                            lessonId = playRecord.getLessonId();
                            pos = playRecord.getPlayTime() * 1000;    // 课程播放位置;
                        }
                    }
                    else if (lessonId != null) {
                        // Normal mode: an existing record for this lesson supplies the resume
                        // point. Otherwise addPlayRecord only queues an insert, so recordId may
                        // still be blank when this task returns.
                        PlayRecord playRecord = playRecordDao.getPlayRecordByLession(lessonId);
                        if (playRecord != null) {    // 加载播放记录;
                            recordId = playRecord.getId();
                            lessonId = playRecord.getLessonId();
                            pos = playRecord.getPlayTime() * 1000;    // 课程播放位置;
                        } else {
                            // 无播放记录时,增加播放记录
                            addPlayRecord();
                        }
                    }
                    // 计算播放地址;
                    Object target = null;
                    // A blank id ends resolution with an error text that onPostExecute shows.
                    if (StringUtils.isBlank(lessonId)) {
                        Log.w(TAG, "doInBackground: 播放课程ID为空!");
                        target = "课程ID为空!";
                    } else {    // 本地播放;
                        LessonDao lessonDao = new LessonDao();
                        Lesson lesson = lessonDao.getLesson(lessonId);
                        // A lesson missing from the local database can still play from the
                        // intent's lesson_play_url.
                        if (lesson == null) {
                            if (StringUtils.isNotBlank(lessonUrl)) {
                                target = Uri.parse(lessonUrl);
                            } else {
                                Log.w(TAG, "doInBackground: 课程资源不存在[" + lessonId + "]!");
                                target = "课程资源不存在!";
                            }
                        } else {
                            lessonName = lesson.getName();    // 加载课程名称;
                            String remoteUrl = lesson.getPriorityUrl();    // 远程优先播放地址;
                            // 本地播放;
                            File file = DownloadFactory.getInstance().loadDownloadFilePath(new DownloadFactory.DownloadItemConfig(lessonId, lessonName, remoteUrl));
                            // A local file is used only while the lesson's expiry time, in
                            // yyyy-MM-dd HH:mm:ss form, is later than now.
                            if (file != null && file.exists()) {
                                long time = 0;
                                String endTime = lessonDao.getExpireLessonTime(lessonId);
                                try {
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // If the expiry text cannot be parsed, time stays 0, so the
                                    // file counts as expired and is deleted below.
                                    time = simpleDateFormat.parse(endTime).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (time > System.currentTimeMillis()) {

                                    Log.d(TAG, "doInBackground: 本地播放地址=>" + file);
                                    target = Uri.parse(file.getAbsolutePath());
                                    // Returns early so the network checks are skipped for a valid
                                    // local file.
                                    return target;
                                } else {
                                    // The expired download is deleted, and resolution falls
                                    // through to network playback.
                                    DownloadFactory.getInstance().deleteDownload(new DownloadFactory.DownloadItemConfig(lessonId, lessonName, remoteUrl));
                                }

                            }
                            // 网络播放
                            if (StringUtils.isBlank(remoteUrl)) {
                                Log.w(TAG, "doInBackground: 播放地址为空!" + remoteUrl);
                                target = "课程播放地址为空!";
                            } else {
                                AppContext appContext = (AppContext) getApplicationContext();
                                // Offline with no usable local file yields an error text. A null
                                // application context skips the check and tries the remote URL.
                                if (appContext != null && !appContext.isNetworkConnected()) {
                                    Log.w(TAG, "doInBackground: 设备未连接网络!");
                                    target = "未连接网络!";
                                } else {
                                    target = Uri.parse(remoteUrl);
                                }
                            }

                        }
                    }
                    return target;
                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: 加载播放数据异常=>" + e, e);
                    // Any failure becomes a message string, so it ends in the closing dialog
                    // rather than escaping the task.
                    return e.getMessage() != null ? e.getMessage() : e.toString();
                }

            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Only a Uri starts playback. Any other result becomes text in a non-cancelable
                // dialog whose OK button finishes the activity.
                if (o instanceof Uri) {
                    play(lessonName, pos, (Uri) o);
                } else {
                    new AlertDialog.Builder(PlayBaseActivity.this).setTitle("提示").setMessage(o.toString()).setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Log.d(TAG, "onClick: 关闭播放器!");
                                    PlayBaseActivity.this.finish();
                                }
                            }).show();
                }
            }
        }.execute();
    }

    /**
     * Called from onResume. When the reported position has reached the total length, it seeks back
     * to 0, so resuming a finished lesson restarts it; player exceptions are only logged.
     */
    protected void play() {
        try {
            Log.d(TAG, "playbase: 播放视频=>" + lessonName);
            if (getPlayTime() >= getPlayTotalTime())    // 播放到尽头;
                setPlaySeek(0);    // 播放跳至头部;
        } catch (Exception e) {
            Log.e(TAG, "play: 播放异常:" + e, e);
        }
    }

    /**
     * Runs the progress hook, pauses and then closes the activity, in the same order as onStop.
     */
    protected void back() {    // 返回;
        endPlayUpdate();
        pausePlay();
        finish();
    }

    /**
     * Saves the position in whole seconds on the executor; for example, 125400 ms is stored as
     * 125. Positions under one second are ignored, and so is any call while recordId is blank.
     */
    protected void updatePlayRecord(final long time) {    // 更新播放记录;
        if (time < 1000 || StringUtils.isBlank(this.recordId)) return;
        final String recordId = this.recordId;    // the record that played, even once the next lesson has started
        pools.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "run: 更新播放[" + lessonName + "](" + recordId + ")记录(秒)＝>" + time / 1000);
                    PlayRecordDao playRecordDao = new PlayRecordDao();
                    playRecordDao.updatePlayTime(recordId, (int) (time / 1000));
                } catch (Exception e) {
                    Log.e(TAG, "run: 更新播放记录异常=>" + e, e);
                }
            }
        });
    }

    /**
     * Inserts a record for the current lesson on the executor and sets recordId from that thread.
     * Code that reads recordId before the insert finishes still sees the old value.
     */
    protected void addPlayRecord() {            // 增加播放记录;
        if (StringUtils.isBlank(this.lessonId)) return;
        pools.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PlayRecordDao playRecordDao = new PlayRecordDao();
                    recordId = playRecordDao.add(lessonId);
                    Log.i(TAG, "run: 新增播放记录success=> with id " + recordId);
                } catch (Exception e) {
                    Log.e(TAG, "run: 新增播放记录异常=>" + e, e);
                }
            }
        });
    }

    /**
     * Hook called before pausePlay in back and onStop; it does nothing here.
     */
    protected void endPlayUpdate() {
    }

    /**
     * Goes through the application's AppContext and returns null when the application context is
     * null. Callers treat null as no audio control.
     */
    protected AudioManager getAudioManager() {    // 获取声频服务;
        AppContext appContext = (AppContext) this.getApplicationContext();
        return appContext != null ? appContext.getAudioManager() : null;
    }

    protected int getVolumnMaxValue() {
        return maxVolumnValue;
    }    // 获取声频最大值;

    /**
     * Returns 0 when no AudioManager is available.
     */
    protected int getVolumnCurrentValue() {    // 获取声频的当前值;
        AudioManager audioManager = getAudioManager();
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    /**
     * Values outside 1 to the maximum are ignored, so this cannot mute. With a maximum of 15, 16
     * is dropped and 15 is applied.
     */
    protected void setVolumnValue(int value) {    // 设置声频值;
        AudioManager audioManager = getAudioManager();
        if (audioManager != null && value > 0 && value <= getVolumnMaxValue())
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Each resume runs the rewind check in play(); the source itself is started by the task
        // from onStart.
        play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // pausePlay runs on both onPause and onStop, so any saving done inside it happens twice
        // when the activity stops.
        pausePlay();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        // endPlayUpdate comes before pausePlay, as in back().
        endPlayUpdate();
        pausePlay();
        super.onStop();
    }

}
