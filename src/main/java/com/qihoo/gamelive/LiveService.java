/*
 * Runs a foreground service that owns screen recording and a floating bar, and exposes itself
 * through a static field between onCreate and onDestroy. A recording starts in steps.
 * StartVideoRecorder launches a capture activity and sets a wait flag. OnStartVideoRecorder turns
 * a granted result into a MediaProjection and posts a delayed handler message. The handler then
 * calls OnRealStartVideoRecorder, which builds a VideoRecorder sized to the display.
 * StopVideoRecorder ends the recording, registers the file with the media store and releases the
 * projection. Receivers forward screen and phone events to the floating bar.
 */
package com.qihoo.gamelive;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LiveService extends Service {

    private static final String TAG = "LiveService";
    /**
     * Set in onCreate and cleared in onDestroy, so the static accessors below return null or false
     * whenever no service instance is alive.
     */
    public static LiveService m_LiveService = null;

    /**
     * Expressed in megabytes, the same unit GetAvailableDiskSpace returns.
     */
    public static final long MIN_NEEDSPACE = 40; // 40M

    private static final int WHAT_STARTRECORD = 0x1001;
    private static final int CONTENT_VALUES_SIZE = 2;

    private VideoRecorder m_VideoRecorder = null;
    private ScreenBroadcastReceiver m_msgReceiver = null;
    public MediaProjectionManager m_MediaProjectionManager;
    /**
     * Set when the capture activity is launched. It is cleared when OnStartVideoRecorder sees a
     * refusal or a null projection, or when OnRealStartVideoRecorder finishes. While it is set,
     * StartVideoRecorder does not launch the activity again.
     */
    private boolean m_bWaitStartCapture = false;
    /**
     * Built once in onCreate and reused; each later startForeground call with id 1 replaces the
     * shown notification with the updated text.
     */
    private Notification mNotification = null;

    private static final String MOVIE_FILE_STORAGE_PATH = "/";

    /**
     * Obtained in OnStartVideoRecorder and handed to the recorder; it is stopped and cleared only
     * in StopVideoRecorder.
     */
    public MediaProjection m_MediaProjection = null;

    FloatBar mFloatbar;

    public static MediaProjectionManager getMediaProjectionManager() {
        if(m_LiveService != null) {
            return m_LiveService.m_MediaProjectionManager;
        }
        return null;
    }

    public static LiveService getInstance() {
        return m_LiveService;
    }
    public static boolean IsInit() {
        return m_LiveService != null;
    }
    public static boolean IsInitMediaProjectionManager() {
        return (m_LiveService != null) && (m_LiveService.m_MediaProjectionManager != null);
    }

    /**
     * Returns the public DCIM path with "/" appended, creating the directory when it does not
     * exist, so callers can append a bare file name as OnRealStartVideoRecorder does with
     * getNewFileName.
     */
    public static String GetVideoDir() {
        String SDCardPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        String strDir = SDCardPath + LiveService.MOVIE_FILE_STORAGE_PATH;

        File file = new File(strDir);
        if(!file.exists()) {
            file.mkdirs();
        }

        return strDir;
    }

    /**
     * Free space on the volume holding the video directory, turned from bytes into whole megabytes
     * by two integer divisions; for example 41,000,000 bytes gives 40,039 and then 39, so any
     * partial megabyte is dropped.
     */
    public static long GetAvailableDiskSpace() {
        File file = new File(GetVideoDir());
        StatFs sf = new StatFs(file.getPath());
        long availSize = sf.getAvailableBytes();
        return availSize / 1024 / 1024;
    }

    private TelephonyReceiver mTelephonyReceiver;
    public int onStartCommand(Intent intent, int flags, int startId){

        IntentFilter localIntentFilter = new IntentFilter();

        localIntentFilter.addAction("android.intent.action.PHONE_STATE");
        localIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");

        // Registered on the first start command only; onDestroy unregisters it.
        if (mTelephonyReceiver == null) {
            mTelephonyReceiver = new TelephonyReceiver();
            registerReceiver(mTelephonyReceiver, localIntentFilter);
        }

        // START_NOT_STICKY tells the system not to recreate the service if its process is killed
        // while no start command is pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_LiveService = this;
        // The floating bar exists before the screen receiver is registered, because that
        // receiver's callbacks call straight into mFloatbar.
        mFloatbar = new FloatBar(getApplicationContext());
        mFloatbar.createFloatbar();

        m_MediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startScreenBroadcastReceiver();

        mNotification = new Notification(R.drawable.logo1, "服务开启", System.currentTimeMillis());

        mNotification.flags |= Notification.FLAG_NO_CLEAR;

        //Notification.FLAG_AUTO_CANCEL: 该通知能被状态栏的清除按钮给清除掉
        //Notification.FLAG_NO_CLEAR: 该通知不能被状态栏的清除按钮给清除掉
        //Notification.FLAG_ONGOING_EVENT: 通知放置在正在运行
        //Notification.FLAG_INSISTENT: 是否一直进行，比如音乐一直播放，知道用户响应
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Tapping the notification opens MainActivity; the same PendingIntent is rebuilt each time
        // the notification text changes below.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        mNotification.setLatestEventInfo(this, getText(R.string.app_name),
                getText(R.string.nofity_state_normal), pendingIntent);

        // Promotes the service to the foreground under notification id 1; every later state change
        // reuses id 1, so it updates this same notification.
        startForeground(1, mNotification);


    }

    @Override
    public void onDestroy()
    {
        // The recorder is stopped and exported and the projection released before the receivers
        // and floating bar go, and m_LiveService is cleared only after all of that.
        unregisterReceiver(mTelephonyReceiver);
        StopVideoRecorder();
        MyLog.i(TAG, "onDestroy");
        unregisterReceiver(m_msgReceiver);
        if(mFloatbar != null) {
            mFloatbar.RemoveFloatbar();
        }

        m_LiveService = null;

        super.onDestroy();
    }

    public void PauseVideoRecorder()
    {
        if(m_VideoRecorder != null) {
            m_VideoRecorder.PauseRecord();
        }
    }

    public void ResumeVideoRecorder()
    {
        if(m_VideoRecorder != null) {
            m_VideoRecorder.ResumeRecord();
        }
    }

    /**
     * Resets the notification to its normal text. It then stops the recorder and exports its file
     * to the gallery when StopRecord returns a non-empty name. Finally it stops and clears the
     * projection. With nothing recording, only the notification is refreshed.
     */
    public void StopVideoRecorder()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        mNotification.setLatestEventInfo(this, getText(R.string.app_name),
                getText(R.string.nofity_state_normal), pendingIntent);
        startForeground(1, mNotification);

        if(m_VideoRecorder != null) {
            String strFileName = m_VideoRecorder.StopRecord();
            m_VideoRecorder = null;
            if(!strFileName.isEmpty()) {
                ExportToGallery(strFileName);
            }
        }

        if(m_MediaProjection != null) {
            m_MediaProjection.stop();
            m_MediaProjection = null;
        }
    }

    /**
     * Same notification reset as StopVideoRecorder, but the recorder is cancelled instead of
     * stopped, nothing is exported, and m_MediaProjection is left in place.
     */
    public void CancelVideoRecorder()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        mNotification.setLatestEventInfo(this, getText(R.string.app_name),
                getText(R.string.nofity_state_normal), pendingIntent);
        startForeground(1, mNotification);

        if(m_VideoRecorder != null) {
            m_VideoRecorder.CancelRecord();
            m_VideoRecorder = null;
        }
    }

    /**
     * Delegates to the current recorder; with no recorder nothing happens, and any exception is
     * printed and swallowed.
     */
    public void ClearRecordFile()
    {
        try {
            if (m_VideoRecorder != null) {
                m_VideoRecorder.ClearRecordFile();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OpenSettingActivity() {
        Intent it = new Intent(getApplicationContext(), SettingActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }

    /**
     * Stops recording and then asks the system to stop the service. onDestroy then calls
     * StopVideoRecorder again, which finds the recorder and projection already null and only
     * refreshes the notification.
     */
    public void Close()
    {
        StopVideoRecorder();
        LiveService.this.stopSelf();
    }


    /**
     * Launches StartCaptureScreenActivity with FLAG_ACTIVITY_NEW_TASK, which starting an activity
     * from a service context requires. It also sets m_bWaitStartCapture, so repeated calls are
     * only logged until the flag is cleared.
     */
    public void StartVideoRecorder() {
        if(!m_bWaitStartCapture) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(getApplicationContext(), StartCaptureScreenActivity.class);
            startActivity(intent);
            m_bWaitStartCapture = true;
        }
        else {
            MyLog.d(TAG, "StartVideoRecorder wait start capture!");
        }
    }

    /**
     * Runs from the handler after PostStartRecord. Builds the output path from GetVideoDir and a
     * timestamped name, then reads the default display's pixel size. It passes that size and the
     * current orientation to a new VideoRecorder that records from m_MediaProjection.
     */
    public void OnRealStartVideoRecorder() {
        Context context = getApplicationContext();
        String strFileName = GetVideoDir() + getNewFileName();
        File moviefile = new File(strFileName);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // A recorder left from an earlier start is stopped, but unlike in StopVideoRecorder its
        // file is not exported to the gallery.
        if(m_VideoRecorder != null) {
            m_VideoRecorder.StopRecord();
            m_VideoRecorder = null;
        }
        m_VideoRecorder = new VideoRecorder(moviefile.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels, IsScreenLandScape());
        m_VideoRecorder.StartRecord(m_MediaProjection);

        mFloatbar.onStartRecord();

        // Clearing the wait flag here lets StartVideoRecorder launch the capture activity again.
        m_bWaitStartCapture = false;
    }

    /**
     * Receives the capture-permission result. Anything but RESULT_OK, or a null projection, clears
     * the wait flag and returns false. Otherwise the notification switches to the recording text,
     * and the return value only says whether the start message was queued, not whether recording
     * began.
     */
    public boolean OnStartVideoRecorder(int resultCode, Intent data) {
        boolean bResult = false;

        if (Activity.RESULT_OK != resultCode) {
            m_bWaitStartCapture = false;
        }
        else {
            m_MediaProjection = m_MediaProjectionManager.getMediaProjection(resultCode,data);
            if(m_MediaProjection == null) {
                m_bWaitStartCapture = false;
            }
            else {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);
                mNotification.setLatestEventInfo(this, getText(R.string.app_name),
                        getText(R.string.nofity_state_record), pendingIntent);
                startForeground(1, mNotification);
                bResult = PostStartRecord();
            }
        }

        return bResult;
    }

    ///////////////////////////////////////////////////////////

    private final Handler m_Handler = new Handler() {
        // The handler uses the looper of the thread that constructs the service; WHAT_STARTRECORD
        // is the only code acted on and others are ignored.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_STARTRECORD:
                    OnRealStartVideoRecorder();
                    break;
                default:
                    break;
            }
        }
    };

    private Uri ExportToGallery(String filename) {
        // Save the name and description of a video in a ContentValues map.
        ContentValues values = new ContentValues( CONTENT_VALUES_SIZE );
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put( MediaStore.Video.Media.DATA, filename );

        // Add a new record (identified by uri) without the video, but with the values just set.
        Uri uri = this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + filename)));

        return uri;
    }

    /**
     * Queues WHAT_STARTRECORD with an empty bundle to run 50 ms later; it returns false only when
     * the handler cannot queue the message.
     */
    private boolean PostStartRecord() {
        Message msg = m_Handler.obtainMessage();
        msg.what = WHAT_STARTRECORD;
        Bundle data = new Bundle();
        msg.setData(data);
        return m_Handler.sendMessageDelayed(msg, 50);
    }

    /**
     * The name is the app name, an underscore, the local date as eight digits, an underscore, the
     * 24-hour time as six digits and ".mp4"; two starts in the same second produce the same name.
     */
    private String getNewFileName() {
        long timeNow = System.currentTimeMillis();
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date mnow = new Date(timeNow);
        String timetext = dateFmt.format(mnow);
        return getApplicationContext().getString(R.string.app_name) + "_" + timetext + ".mp4";
    }

    ///////////////////////////////////////////////////////////
    public boolean IsScreenLandScape() {
        // Only ORIENTATION_LANDSCAPE counts; portrait and undefined both give false.
        int nOrientation = getApplicationContext().getResources().getConfiguration().orientation;
        return nOrientation==Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Registered in onCreate and unregistered in onDestroy. Screen on and off reach the floating
     * bar, while USER_PRESENT is received but does nothing.
     */
    private void startScreenBroadcastReceiver() {
        m_msgReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(m_msgReceiver, filter);
    }

    private void OnScreenLocked() {
        mFloatbar.OnScreenLocked();
    }

    private void OnScreenOpen() {
        mFloatbar.OnScreenOpen();
    }

    ///////////////////////////////////////////////////////////
    public class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                OnScreenOpen();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                OnScreenLocked();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
            }
        }
    }

    public class TelephonyReceiver extends BroadcastReceiver
    {
        public TelephonyReceiver()
        {

        }

        public void onReceive(Context paramContext, Intent paramIntent)
        {
            // Every phone-state change or outgoing call, including a call ending, calls the
            // floating bar's pause handler; the intent itself is not inspected.
            mFloatbar.onPauseVideoRecorder();
        }
    };
}
