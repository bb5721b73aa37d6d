package com.qihoo.gamelive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the phone and its user do for the app: the servers' stand-in, the launcher, background
 * threads, fingers on the float bar, free disk, the capture consent screen and the screen that
 * feeds the encoder.
 */
class Phone {
    static Process server;
    static final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    /** Starts stubs/AppServer.java on a free port and points the JVM's proxy settings at it. */
    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServer.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String port = out.readLine().split(" ")[1];
        new Thread(() -> out.lines().forEach(reports::add)).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    static void stopServer() {
        server.destroy();
        System.clearProperty("http.proxyHost");
    }

    /**
     * Opens the app from the launcher, and starts the service that it asks for. Returns null when
     * the app stays on its screen instead.
     */
    static ServiceController<LiveService> launch() throws Exception {
        // The phone's IMEI, and the permission that it grants at install to an app that targets 22.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle();
        if (!main.get().isFinishing()) {
            return null;
        }
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1);
        idle(0);
        return service;
    }

    /** Lets the app's background tasks run to their end, then the main thread. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A finger's tap on the middle of a view. */
    static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        drag(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0, 0);
    }

    /** A finger put down at (x, y) in the window, moved by (dx, dy) and lifted. */
    static void drag(View root, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + dy * step / 4, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(0);
    }

    /** Free disk for the video folder, in MB. */
    static void freeDisk(int megabytes) {
        ShadowStatFs.registerStats(new File(LiveService.GetVideoDir()), 1 << 20, megabytes * 256, megabytes * 256);
    }

    /**
     * Taps start, answers the consent screen with a projection, as the system does, and waits
     * for the recorder to start. Returns the service's recorder.
     */
    static VideoRecorder record(LiveService service) {
        tap(service.mFloatbar.mButtonStart);
        Intent consent = shadowOf(app()).getNextStartedActivity();
        Activity capture = Robolectric.buildActivity(StartCaptureScreenActivity.class, consent).setup().get();
        Intent answer = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        idle(50);
        return ReflectionHelpers.getField(service, "m_VideoRecorder");
    }

    /**
     * The screen feeding the encoder: its output format (the recorder takes the first), then one
     * encoded frame at timeUs.
     * Returns the frame's info, as the recorder left it.
     */
    static MediaCodec.BufferInfo frame(VideoRecorder recorder, long timeUs) {
        MediaCodec codec = ReflectionHelpers.getField(recorder, "m_MediaCodec");
        VideoRecorder.MediaCodecCallBack callback = recorder.new MediaCodecCallBack();
        callback.onOutputFormatChanged(codec, MediaFormat.createVideoFormat("video/avc", 720, 1280));
        codec.getOutputBuffer(0).clear().put(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3});
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 8, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        callback.onOutputBufferAvailable(codec, 0, info);
        return info;
    }
}
