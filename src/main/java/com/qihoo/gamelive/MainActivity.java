/*
 * Launches startup work and then hands off to LiveService. onCreate installs the crash handler,
 * records a launch statistic and calls checkUpdate; if no update dialog is due, it starts the
 * service and finishes at once. Otherwise onResume shows the version dialog. A button click, or an
 * exception while showing it, posts MSG_UPDATE_DIALOG_CLICKED to a main-looper handler, which
 * starts the service and finishes, and mbFirstRun keeps that to one time. The dialog appears at
 * most once a day, tracked by a yyyyMMdd date stored under "showUpDlg".
 */
package com.qihoo.gamelive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {

    static final int MSG_UPDATE_DIALOG_CLICKED = 0xABCD;

    Handler mMsgHandler = null;
    /**
     * Cleared by the handler when it starts the service, so later resumes and repeated messages do
     * nothing more.
     */
    boolean mbFirstRun = true;
    boolean mbNeedShowUpdateDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashHandler.getInstance().init(getApplicationContext());
        setContentView(R.layout.activity_main);
        GameliveApp.getInstance().setContext(getApplicationContext());

        checkUpdate();
        StatisticsManager.getStatisticsManager().init(getApplicationContext());
        StatisticsManager.getStatisticsManager().recordStat(StatisticsManager.StatID.STAT_LAUNCH_APP);
        StatisticsManager.getStatisticsManager().sendStatAsync();

        // checkUpdate has already run synchronously, so the flag is settled by this point.
        if(!mbNeedShowUpdateDialog)
        {
            onOpenFloatWin(null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            if(mbNeedShowUpdateDialog)
            {
                if(mbFirstRun) {
                    showUpdateDialog();
                }
            }
        }
        catch (Exception e)
        {
            // Without the dialog, go on to the service start as a click would.
            getMessageHandler().sendEmptyMessage(MSG_UPDATE_DIALOG_CLICKED);
        }
    }

    public void onOpenFloatWin(View v) {
        Intent iService = new Intent(MainActivity.this, LiveService.class);
        startService(iService);
    }

    public void onCloseFloatWin(View v) {
        Intent iService = new Intent(MainActivity.this, LiveService.class);
        stopService(iService);
    }

    public void onOpenSettingWin(View v) {
        Intent it = new Intent(this, SettingActivity.class);
        startActivity(it);
    }

    /**
     * Sets mbNeedShowUpdateDialog only when the device is online, update info loads, an update
     * exists and the stored "showUpDlg" date differs from today's yyyyMMdd string. A stored value
     * equal to today leaves the flag false. Any exception is ignored and leaves the flag as it
     * was, and the finally block calls UpdateManager.checkUpdate in every case, offline included.
     */
    public void checkUpdate()
    {
        try
        {
            if(GameliveApp.getInstance().isNetworkOnline())
            {
                UpdateManager.getUpdateManager().init(getApplicationContext());

                // 如果有新版本，先检查当天有没有显示过窗口
                if(UpdateManager.getUpdateManager().loadUpdateInfo())
                {
                    if((UpdateManager.getUpdateManager().hasUpdate()))
                    {
                        String showDate = GameliveApp.getInstance().getAppPreferences().getString("showUpDlg", "");
                        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
                        String strDate = dateFmt.format(new Date());
                        if(!strDate.equalsIgnoreCase(showDate))
                        {
                            mbNeedShowUpdateDialog = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            UpdateManager.getUpdateManager().checkUpdate();
        }
    }

    /**
     * Builds a numbered, URL-decoded list from the update descriptions; for example
     * ["Fix%20crash", "New+UI"] becomes "1. Fix crash\n2. New UI". Exceptions propagate to
     * onResume, which then carries on as if a button had been clicked.
     */
    public void showUpdateDialog() throws Exception
    {
        String ver = UpdateManager.getUpdateManager().getNewVersion();
        List desc = UpdateManager.getUpdateManager().getDesc();
        String msg = new String("");
        for(int i = 0; i < desc.size(); i++)
        {
            if(i > 0)
            {
                msg += "\n";
            }
            String tip = String.format("%d. %s", (i + 1), URLDecoder.decode((String)(desc.get(i)), "UTF-8"));
            msg += tip;
        }
        VersionDialog dlg = new VersionDialog(this);
        dlg.setVersion(ver);
        dlg.setMessage(msg);

        // Not cancelable, so the flow continues only through the click listener below.
        dlg.setCancelable(false);

        class VersionDialogClickListener implements DialogInterface.OnClickListener {
            MainActivity mainActivity = null;

            public VersionDialogClickListener(MainActivity main) {
                mainActivity = main;
            }

            /**
             * which is compared to the two button view ids; after either branch, and for any other
             * value, the click message is still posted.
             */
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.button_update:
                        UpdateManager.getUpdateManager().downloadAndInstallNewPackage();
                        Log.d("版本对话框", "更新");
                        break;
                    case R.id.button_ingore:
                        Log.d("版本对话框", "忽略");
                        break;
                }
                Message msg = Message.obtain();
                msg.what = MSG_UPDATE_DIALOG_CLICKED;

                mainActivity.getMessageHandler().sendMessage(msg);
                return;
            }
        }
        dlg.setOnClickListener(new VersionDialogClickListener(this));

        dlg.show();

        // Today's date is stored after show(), so checkUpdate on a later launch that same day
        // leaves the flag false.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
        String strDate = dateFmt.format(new Date());
        SharedPreferences appPref = GameliveApp.getInstance().getAppPreferences();
        appPref.edit().putString("showUpDlg", strDate).apply();
    }

    /**
     * Created lazily on first use and bound to the main looper, so messages sent from any thread
     * are handled on the UI thread.
     */
    public Handler getMessageHandler() {
        if(mMsgHandler != null)
            return mMsgHandler;

        mMsgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_UPDATE_DIALOG_CLICKED)
                {
                    if(mbFirstRun)
                    {
                        mbFirstRun = false;
                        onOpenFloatWin(null);
                        finish();
                    }
                }
                super.handleMessage(msg);
            }
        };
        return mMsgHandler;
    }
}
