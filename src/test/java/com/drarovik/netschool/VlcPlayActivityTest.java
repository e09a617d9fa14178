/*
 * Robolectric tests of VlcPlayActivity against a local learning-progress HTTP server and
 * Robolectric's ShadowMediaPlayer. setUp signs in user U1 and inserts course C1's lessons in the
 * order L1 (order 1), L3 (order 5), L2 (order 2), plus L9 of course C2, each registered as
 * 10-second media. Each test starts the activity with Intent extras and checks what it plays, from
 * which position, what lands in play_record and learning_fail, and what the server keeps. The app
 * writes from its own threads, so database and server checks poll through awaitEquals.
 */
package com.drarovik.netschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.drarovik.netschool.dao.DBHelper;
import com.drarovik.netschool.model.PlayRecord;
import com.drarovik.netschool.util.DownloadFactory;

import learningserver.LearningServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayActivityTest {
    /**
     * The server is shared by all tests and started once on the port of api_learing_url; a test
     * that stops it sets this to null so the next setUp starts a new one.
     */
    private static LearningServer server;
    /**
     * Every controller started is kept here so tearDown can destroy its activity after the test.
     */
    private final ArrayList<ActivityController<VlcPlayActivity>> controllers = new ArrayList<>();
    /**
     * The shadow of the MediaPlayer created most recently, set by the create listener in setUp.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (server == null)
            server = new LearningServer(Uri.parse(app.getString(R.string.api_learing_url)).getPort());
        // AsyncTask work runs inline on the thread that starts it, so it completes within the
        // start or idle call that triggers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        signIn("U1");
        lesson("L1", "C1", 1);
        lesson("L3", "C1", 5);
        lesson("L2", "C1", 2);
        // L3 is inserted before L2 to show that the next lesson follows order_no, not insertion
        // order, and L9 belongs to another course.
        lesson("L9", "C2", 3);
    }

    @After
    public void tearDown() {
        for (ActivityController<VlcPlayActivity> controller : controllers) controller.destroy();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    private void lesson(String id, String course, int order) {
        sql("INSERT INTO lesson (id, course_id, name, priority_url, order_no) VALUES (?, ?, ?, ?, ?)",
                id, course, "课程" + id, url(id), order);
        media(url(id));
    }

    private static void signIn(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("newcourse", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit();
    }

    private static String url(String lessonId) {
        return "http://media.test/" + lessonId + ".mp4";
    }

    private static void media(String path) {
        // MediaInfo(10000, 0) gives each source a 10,000 ms duration and no preparation delay; the
        // end-of-media tests rely on this length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private static void sql(String sql, Object... args) {
        DBHelper.getDatabase().execSQL(sql, args);
    }

    private static String query(String sql, String... args) {
        try (Cursor cursor = DBHelper.getDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Waits up to 10 s for what the app's own threads write. */
    private static void awaitEquals(Object expected, Callable<Object> actual) throws Exception {
        // Checks up to 100 times, 100 ms apart, which is about 10 seconds; the final assertEquals
        // reports the value seen last. expected must not be null.
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) Thread.sleep(100);
        assertEquals(expected, actual.call());
    }

    private VlcPlayActivity start(Intent intent) {
        ActivityController<VlcPlayActivity> controller = Robolectric.buildActivity(VlcPlayActivity.class, intent).setup();
        controllers.add(controller);
        // Running the main looper once lets the player prepare and start before the test inspects
        // it.
        idle(Duration.ZERO);
        return controller.get();
    }

    private VlcPlayActivity startLesson(String lessonId) {
        return start(new Intent(RuntimeEnvironment.getApplication(), VlcPlayActivity.class).putExtra("lesson_id", lessonId));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * position is in milliseconds, while records store seconds, so a record of 3 means 3000 here.
     */
    private void assertPlaying(String path, long position, VlcPlayActivity activity) {
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(position, activity.getPlayTime());
        assertTrue(activity.IsPlay());
    }

    @Test
    public void playsTheRemoteAddressFromTheSavedPosition() {
        // A saved position of 3 seconds should resume at 3000 ms on the lesson's remote address.
        sql("INSERT INTO play_record (lesson_id, play_time) VALUES ('L1', 3)");
        VlcPlayActivity activity = startLesson("L1");
        assertPlaying(url("L1"), 3000, activity);
        assertEquals("课程L1", activity.lessonName);
    }

    @Test
    public void playsAnUnexpiredDownloadAndDeletesAnExpiredOne() throws Exception {
        File file = DownloadFactory.getInstance().loadDownloadFilePath(new DownloadFactory.DownloadItemConfig("L1", "课程L1", url("L1")));
        // An empty file is enough, because its path is registered as playable media on the next
        // line.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        media(file.getAbsolutePath());
        // With an expiry far in the future, the local file plays from 0. The later past expiry
        // makes the activity fall back to the remote address and delete the file.
        sql("UPDATE lesson SET expire_time = '2099-01-01 00:00:00' WHERE id = 'L1'");
        assertPlaying(file.getAbsolutePath(), 0, startLesson("L1"));

        sql("UPDATE lesson SET expire_time = '2020-01-01 00:00:00' WHERE id = 'L1'");
        assertPlaying(url("L1"), 0, startLesson("L1"));
        assertFalse(file.exists());
    }

    @Test
    public void firstPlayAddsARecordThatKeepsThePositionInSeconds() throws Exception {
        VlcPlayActivity activity = startLesson("L1");
        // The table is empty at the start, so the first record gets id 1, and its play_time starts
        // at the column default of 0.
        awaitEquals("1", () -> activity.recordId);
        assertEquals("0", query("SELECT play_time FROM play_record WHERE lesson_id = 'L1'"));
        // After 4.5 seconds of playback, pausing and stopping should store 4, a whole number of
        // seconds.
        idle(Duration.ofMillis(4500));
        controllers.get(0).pause().stop();
        awaitEquals("4", () -> query("SELECT play_time FROM play_record WHERE id = 1"));

        // Resuming the same activity continues from the stored 4 seconds (4000 ms) and adds no
        // second record.
        controllers.get(0).start().resume();
        idle(Duration.ZERO);
        assertPlaying(url("L1"), 4000, activity);
        assertEquals("1", query("SELECT count(*) FROM play_record"));
    }

    @Test
    public void playsTheLessonAndPositionOfTheChosenRecord() {
        ArrayList<PlayRecord> records = new ArrayList<>();
        records.add(new PlayRecord("8", "L9", 2));
        records.add(new PlayRecord("9", "L2", 6));
        // Position 1 of the record list selects record 9, so the activity plays L2 from 6 seconds
        // even though lesson_id names L1.
        VlcPlayActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), VlcPlayActivity.class)
                .putExtra("lesson_id", "L1").putExtra("lesson_record_id", "9")
                .putExtra("ycl_modify_record", records).putExtra("ycl_modify_record_position", 1));
        assertPlaying(url("L2"), 6000, activity);
    }

    @Test
    public void refusesWhatCannotPlayAndClosesOnConfirm() {
        // L404 has no lesson row; an explicit lesson_play_url is still played, from position 0.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), VlcPlayActivity.class).putExtra("lesson_id", "L404");
        media("http://media.test/given.mp4");
        assertPlaying("http://media.test/given.mp4", 0, start(new Intent(missing).putExtra("lesson_play_url", "http://media.test/given.mp4")));

        // Each refused start shows its message and leaves the activity open until the dialog's
        // positive button is pressed.
        assertRefused("课程ID为空!", start(new Intent(RuntimeEnvironment.getApplication(), VlcPlayActivity.class)));
        assertRefused("课程资源不存在!", start(missing));
        // A blank address (a single space) counts as empty.
        sql("UPDATE lesson SET priority_url = ' ' WHERE id = 'L2'");
        assertRefused("课程播放地址为空!", startLesson("L2"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AppContext.isNetworkConnected return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertRefused("未连接网络!", startLesson("L1"));
    }

    private void assertRefused(String message, VlcPlayActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsProgressOnTheTimer() throws Exception {
        sql("INSERT INTO play_record (lesson_id, play_time) VALUES ('L9', 7)");
        startLesson("L9");
        // The timer alone, with no back press, should send position 7 with status false for U1's
        // L9.
        awaitEquals("7,false", () -> server.progress("U1", "L9"));
    }

    @Test
    public void keepsAReportThatFailed() throws Exception {
        // Without a signed-in user, the server refuses the report, so the activity keeps it in
        // learning_fail with pos 3 and status 0.
        signIn(null);
        sql("INSERT INTO play_record (lesson_id, play_time) VALUES ('L1', 3)");
        startLesson("L1").onBackPressed();
        awaitEquals("3", () -> query("SELECT pos FROM learning_fail WHERE lesson_id = 'L1' AND status = 0"));

        signIn("U1");
        // With the server down the connection fails, and the L2 report is kept as pos 0 because L2
        // had no record.
        server.stop();
        try {
            startLesson("L2").onBackPressed();
            awaitEquals("0", () -> query("SELECT pos FROM learning_fail WHERE lesson_id = 'L2' AND status = 0"));
        } finally {
            // The stopped server must not be reused: setUp starts a fresh one, and stopServer
            // skips null.
            server = null;
        }
    }

    @Test
    public void goesOnToTheNextLessonOfTheCourseUntilTheLast() throws Exception {
        // L1 resumes at 3 seconds of 10, so it ends after 7 seconds; L2's record has no play_time
        // and so starts at 0.
        sql("INSERT INTO play_record (lesson_id, play_time) VALUES ('L1', 3)");
        sql("INSERT INTO play_record (lesson_id) VALUES ('L2')");
        VlcPlayActivity activity = startLesson("L1");
        idle(Duration.ofSeconds(7));
        assertPlaying(url("L2"), 0, activity);
        // The finished lesson is saved at its full 10 seconds and reported with status true.
        awaitEquals("10", () -> query("SELECT play_time FROM play_record WHERE lesson_id = 'L1'"));
        awaitEquals("10,true", () -> server.progress("U1", "L1"));

        // After L2's 10 seconds the next lesson of C1 is L3 (order 5), never L9 of course C2.
        idle(Duration.ofSeconds(10));
        assertPlaying(url("L3"), 0, activity);
        // L3 is the last lesson of C1, so when it ends playback stops on L3 and it is reported as
        // finished.
        idle(Duration.ofSeconds(10));
        assertEquals(DataSource.toDataSource(url("L3")), player.getDataSource());
        assertFalse(activity.IsPlay());
        awaitEquals("10,true", () -> server.progress("U1", "L3"));
    }

    @Test
    public void backReportsSavesAndCloses() throws Exception {
        sql("INSERT INTO play_record (lesson_id, play_time) VALUES ('L1', 3)");
        VlcPlayActivity activity = startLesson("L1");
        // Starting at 3 seconds plus 2 seconds of play gives the 5 expected below.
        idle(Duration.ofSeconds(2));
        activity.realBack();
        assertTrue(activity.isFinishing());
        // The controller is removed from the list so tearDown does not destroy it a second time.
        controllers.remove(0).pause().stop().destroy();    // its timer's report would look the same
        awaitEquals("5,false", () -> server.progress("U1", "L1"));
        awaitEquals("5", () -> query("SELECT play_time FROM play_record WHERE lesson_id = 'L1'"));
    }

    @Test
    public void setsTheVolumeBetweenOneAndTheMaximum() {
        VlcPlayActivity activity = startLesson("L1");
        int max = activity.getVolumnMaxValue();
        activity.setVolumnValue(1);
        assertEquals(1, activity.getVolumnCurrentValue());
        activity.setVolumnValue(max);
        assertEquals(max, activity.getVolumnCurrentValue());
        // Neither 0 nor max + 1 changes the outcome: the volume stays at the maximum, inside the
        // range 1 to max.
        activity.setVolumnValue(0);
        activity.setVolumnValue(max + 1);
        assertEquals(max, activity.getVolumnCurrentValue());
    }
}
