/*
 * Drives recording end to end through the float bar. barShown launches the app, empties Gallery's
 * rows and gives the video folder 100 MB free. Each test then taps bar controls through Phone,
 * feeds encoded frames with Phone.frame, and checks files, toasts, bar state and Gallery rows.
 * Private recorder fields are read with ReflectionHelpers, path giving the destination file.
 * Gallery is registered under the "media" authority, so the app's MediaStore inserts land in its
 * static list, and assertSaved reads that list's last entry.
 */
package com.qihoo.gamelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.compat.Compatibility;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    LiveService service;
    FloatBar bar;

    @Before
    public void barShown() throws Exception {
        // A phone lets an app that targets below 34 record without a projection callback.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // "media" is MediaStore's authority, so inserts into the video collection reach Gallery.
        // Its rows list is static and outlives each test, hence the clear on the next line.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.rows.clear();
        service = Phone.launch().get();
        bar = service.mFloatbar;
        // 100 MB is enough to record here; underFortyMegabytesStartOnlyShowsAToast shows that 39
        // MB is refused.
        Phone.freeDisk(100);
    }

    @Test
    public void logoAndMinibarToggleAndADragSnapsToTheNearerEdge() {
        Phone.tap(bar.mButtonLogo);
        assertEquals(View.GONE, bar.mFullbar.getVisibility());
        assertEquals(View.VISIBLE, bar.mMinibar.getVisibility());
        Phone.tap(bar.mMinibar);
        assertEquals(View.VISIBLE, bar.mFullbar.getVisibility());
        assertEquals(View.GONE, bar.mMinibar.getVisibility());

        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bar.getLayoutParams();
        int width = bar.getResources().getDisplayMetrics().widthPixels;
        // Worked drag: the finger starts at x=100 and ends at 100 + 0.6·width, right of the
        // middle, and the bar is expected at x equal to the full width. At 100 + 0.3·width, which
        // is left of the middle on any screen wider than 500 px, x is expected to be 0.
        Phone.drag(bar, 100, 20, width * 0.6f, 200);
        assertEquals(width, at.x);
        Phone.drag(bar, 100, 20, width * 0.3f, 200);
        assertEquals(0, at.x);
    }

    @Test
    public void startRecordsIntoDcimWithTheBarAndNotificationSayingSo() {
        File file = new File(path(Phone.record(service)));
        assertTrue(file.exists());
        assertEquals(new File(LiveService.GetVideoDir()), file.getParentFile());
        // The name must be the app name, an underscore, eight digits, an underscore, six digits
        // and ".mp4".
        assertTrue(file.getName().matches(service.getString(R.string.app_name) + "_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.GONE, bar.mButtonStart.getVisibility());
        assertEquals(View.VISIBLE, bar.mButtonPause.getVisibility());
        assertEquals(View.VISIBLE, bar.mButtonStop.getVisibility());
        assertEquals(View.GONE, bar.mButtonStopDummy.getVisibility());
        // After 2.1 s of main-looper time the timer must read 00:02; the extra 100 ms leaves room
        // past the second tick.
        Phone.idle(2100);
        assertEquals("00:02", bar.mTextViewRecordTime.getText().toString());
        assertEquals(service.getText(R.string.nofity_state_record),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void underFortyMegabytesStartOnlyShowsAToast() {
        // With 39 MB free, tapping start must show only the toast. No consent screen may be
        // started.
        Phone.freeDisk(39);
        Phone.tap(bar.mButtonStart);
        assertEquals("空间不足，无法录制", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void pausedFramesAreDroppedAndThePauseIsCutFromTheVideo() {
        VideoRecorder recorder = Phone.record(service);
        File file = new File(path(recorder));
        // Timing trace: the frame at 1 s is written, and frames at 2 s and 3 s arrive while paused
        // and must not grow the file. After resume, the frame at 5 s must come out at 2 s, so 3 s
        // are cut.
        Phone.frame(recorder, 1_000_000);
        long written = file.length();
        Phone.tap(bar.mButtonPause);
        assertEquals(View.VISIBLE, bar.mButtonPlay.getVisibility());
        Phone.frame(recorder, 2_000_000);
        Phone.frame(recorder, 3_000_000);
        assertEquals(written, file.length());
        Phone.tap(bar.mButtonPlay);
        assertEquals(2_000_000, Phone.frame(recorder, 5_000_000).presentationTimeUs);

        // A PHONE_STATE broadcast must pause recording as the pause button does: play is shown and
        // pause is hidden.
        Phone.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        Phone.idle(0);
        assertEquals(View.VISIBLE, bar.mButtonPlay.getVisibility());
        assertEquals(View.GONE, bar.mButtonPause.getVisibility());
        // This frame at 6 s is dropped while paused. After play, 7 s must come out at 3 s, so the
        // total cut grows from 3 s to 4 s.
        Phone.frame(recorder, 6_000_000);
        Phone.tap(bar.mButtonPlay);
        assertEquals(3_000_000, Phone.frame(recorder, 7_000_000).presentationTimeUs);
    }

    @Test
    public void stopAfterThreeSecondsSavesTheVideoToTheGallery() {
        VideoRecorder recorder = Phone.record(service);
        String path = path(recorder);
        Phone.frame(recorder, 1_000_000);
        // 3.1 s pass before stop, so the recording is long enough to keep. The next test stops
        // after 2.1 s, and its file must be deleted.
        Phone.idle(3100);
        Phone.tap(bar.mButtonStop);
        assertEquals("已录制完毕生成视频", ShadowToast.getTextOfLatestToast());
        assertSaved(path);
        assertEquals(View.VISIBLE, bar.mButtonStart.getVisibility());
        assertEquals("00:00", bar.mTextViewRecordTime.getText().toString());
        // STAT_VIDEO_START and STAT_VIDEO_SUCCEED must each be 1 after this single recording.
        assertEquals(1, StatisticsTest.counts().getInt("STAT_VIDEO_START", 0));
        assertEquals(1, StatisticsTest.counts().getInt("STAT_VIDEO_SUCCEED", 0));
    }

    @Test
    public void stopUnderThreeSecondsDeletesTheVideo() {
        VideoRecorder recorder = Phone.record(service);
        String path = path(recorder);
        Phone.frame(recorder, 1_000_000);
        Phone.idle(2100);
        Phone.tap(bar.mButtonStop);
        assertEquals("录像不足3秒自动抛弃", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertTrue(Gallery.rows.isEmpty());
    }

    @Test
    public void aStopBeforeAnyFrameSavesNothing() {
        String path = path(Phone.record(service));
        Phone.idle(3100);
        Phone.tap(bar.mButtonStop);
        assertFalse(new File(path).exists());
        assertTrue(Gallery.rows.isEmpty());
    }

    @Test
    public void anHourLowDiskAndScreenOffEachStopAndSave() {
        // Three ways a recording must end without a stop tap, each saving the file like one. The
        // first is 3,660,000 ms (61 minutes) of looper time. The second is free disk dropping to
        // 39 MB, then a second passing. The third is a screen-off broadcast.
        Runnable[] stops = {
                () -> Phone.idle(3_660_000),
                () -> { Phone.freeDisk(39); Phone.idle(1000); },
                () -> Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF))};
        for (Runnable stop : stops) {
            // Free disk is reset each round because the second case lowers it to 39 MB, which
            // would block the next start.
            Phone.freeDisk(100);
            VideoRecorder recorder = Phone.record(service);
            String path = path(recorder);
            Phone.frame(recorder, 1_000_000);
            stop.run();
            Phone.idle(0);
            assertSaved(path);
            assertEquals(View.VISIBLE, bar.mButtonStart.getVisibility());
        }
    }

    @Test
    public void closeTwiceStopsEverythingAndOnceOnlyWarns() {
        VideoRecorder recorder = Phone.record(service);
        String path = path(recorder);
        Phone.frame(recorder, 1_000_000);
        // Settings and my videos are opened so the test can check that the second close finishes
        // both.
        Phone.tap(bar.mButtonMore);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(Phone.app()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.button_my_video).performClick();
        MyVideoActivity videos = Robolectric.buildActivity(MyVideoActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        // The first close only shows the warning toast and leaves the service running. The second,
        // a second later, saves the video, stops the service, finishes both screens and kills the
        // process.
        Phone.tap(bar.mButtonClose);
        assertEquals("再点一次退出录制", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(service).isStoppedBySelf());
        Phone.idle(1000);
        Phone.tap(bar.mButtonClose);
        assertSaved(path);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(settings.isFinishing());
        assertTrue(videos.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aCrashRemovesTheRecordingAndEndsTheProcess() {
        String path = path(Phone.record(service));
        // Calls the default handler directly; launch installs CrashHandler there, as LaunchTest
        // checks. The recording file must be gone and the process killed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        assertFalse(new File(path).exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void videoSizeFollowsTheScreensShortSide() {
        // Each row holds screen width, screen height, a flag (1 passes true as the constructor's
        // last argument), and the expected video width and height. For example, 1080×1920 gives
        // 720×1280, 1920×1080 with the flag gives 1280×720, and 320×480 stays 320×480.
        int[][] screens = {{1080, 1920, 0, 720, 1280}, {1920, 1080, 1, 1280, 720}, {540, 960, 0, 480, 640}, {320, 480, 0, 320, 480}};
        for (int[] s : screens) {
            VideoRecorder recorder = new VideoRecorder("v.mp4", s[0], s[1], s[2] == 1);
            assertEquals(s[3], (int) ReflectionHelpers.getField(recorder, "m_VideoWidth"));
            assertEquals(s[4], (int) ReflectionHelpers.getField(recorder, "m_VideoHeight"));
        }
    }

    static String path(VideoRecorder recorder) {
        return ReflectionHelpers.getField(recorder, "m_DstPath");
    }

    static void assertSaved(String path) {
        // A saved video must be non-empty, and the newest Gallery row must carry its path and the
        // video/mp4 type.
        assertTrue(new File(path).length() > 0);
        ContentValues row = Gallery.rows.get(Gallery.rows.size() - 1);
        assertEquals(path, row.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
    }

    /** The phone's media store: keeps the rows that it is given, in the video collection. */
    public static class Gallery extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Any insert outside the external video collection fails the test here.
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uri);
            rows.add(values);
            // Returned ids run 1, 2, 3 and so on, following the row count.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
