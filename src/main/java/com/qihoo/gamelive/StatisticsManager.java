package com.qihoo.gamelive;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Counts app events in one shared instance and sends them to the statistics server. Call init with
 * a Context first; until then recordStat and sendStatSync do nothing. The counts are kept in
 * preferences until a send succeeds, so a killed process loses none.
 */
public class StatisticsManager {
    static StatisticsManager s_statisticsManager = new StatisticsManager();
    static Context s_context = null;
    static final String s_strStatReqUrl = new String("http://stats.example/api/stat");
    static final String s_strStatSharedPref = new String("_stat_mgr_");

    public enum StatID {
        STAT_LAUNCH_APP,
        STAT_VIDEO_START,
        STAT_VIDEO_SUCCEED
    }

    public static StatisticsManager getStatisticsManager() {
        return s_statisticsManager;
    }

    public StatisticsManager init(Context context) {
        s_context = context;

        return this;
    }

    public synchronized void recordStat(StatID id) {
        if (s_context == null) {
            return;
        }

        SharedPreferences pref = s_context.getSharedPreferences(s_strStatSharedPref, Context.MODE_PRIVATE);
        pref.edit().putInt(id.name(), pref.getInt(id.name(), 0) + 1).commit();
    }

    public void sendStatAsync() {
        new AsyncTaskSendStatistics().init(this).execute();
    }

    /**
     * Sends every count, the device id and the installed versionName as query parameters. Only a
     * 200 answer takes the sent counts off; anything else throws and leaves them for the next send.
     */
    public void sendStatSync() throws Exception {
        if (s_context == null) {
            return;
        }

        PackageInfo pInfo = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
        SharedPreferences pref = s_context.getSharedPreferences(s_strStatSharedPref, Context.MODE_PRIVATE);

        StatID[] ids = StatID.values();
        int[] counts = new int[ids.length];
        String strReqUrl = s_strStatReqUrl + "?mid=" + GameliveApp.getInstance().getAppMid() + "&ver=" + pInfo.versionName;
        for (int i = 0; i < ids.length; ++i) {
            counts[i] = pref.getInt(ids[i].name(), 0);
            strReqUrl += "&" + ids[i].name() + "=" + counts[i];
        }

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(strReqUrl).openConnection();
        try {
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("statistics server answered " + urlConnection.getResponseCode());
            }
        }
        finally {
            urlConnection.disconnect();
        }

        // Counts recorded while the report was on its way stay for the next send.
        synchronized (this) {
            SharedPreferences.Editor edit = pref.edit();
            for (int i = 0; i < ids.length; ++i) {
                edit.putInt(ids[i].name(), pref.getInt(ids[i].name(), 0) - counts[i]);
            }
            edit.commit();
        }
    }
}
