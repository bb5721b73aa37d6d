/*
 * Robolectric tests of launch statistics: each test launches the app through Phone and checks the
 * report lines collected in Phone.reports, as well as the counts kept in the "_stat_mgr_" shared
 * preferences. The server runs once per class, and the report queue is emptied before every test
 * so each poll sees only that test's reports.
 */
package com.qihoo.gamelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Phone.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Phone.stopServer();
    }

    @Before
    public void noReportsYet() {
        Phone.reports.clear();
    }

    @Test
    public void launchIsReportedWithDeviceIdAndVersion() throws Exception {
        Phone.launch();
        String mid = GameliveApp.getInstance().getAppMid();
        // The device id must be exactly 32 uppercase hex digits.
        assertTrue(mid.matches("[0-9A-F]{32}"));
        assertEquals("stat mid=" + mid + "&ver=1.0&STAT_LAUNCH_APP=1&STAT_VIDEO_START=0&STAT_VIDEO_SUCCEED=0",
                Phone.reports.poll(10, TimeUnit.SECONDS));
        // A delivered report resets the launch count to 0; the default of -1 tells a stored zero
        // apart from a missing key.
        assertEquals(0, counts().getInt("STAT_LAUNCH_APP", -1));
    }

    @Test
    public void withoutTheRightToReadTheImeiTheDeviceIdComesFromTheRest() throws Exception {
        // With READ_PHONE_STATE denied, the id must still come out in the same 32-digit form.
        shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Phone.launch();
        assertTrue(Phone.reports.poll(10, TimeUnit.SECONDS).matches("stat mid=[0-9A-F]{32}&.*"));
    }

    @Test
    public void aFailedSendKeepsTheCountsForTheNextOne() throws Exception {
        // With no proxy host the first report does not reach the local server, so its launch count
        // stays at 1.
        System.clearProperty("http.proxyHost");
        Phone.launch();
        assertEquals(1, counts().getInt("STAT_LAUNCH_APP", 0));
        // Routing through the local proxy lets the second report through carrying both launches as
        // 2, after which the stored count is cleared.
        System.setProperty("http.proxyHost", "127.0.0.1");
        Phone.launch();
        assertTrue(Phone.reports.poll(10, TimeUnit.SECONDS).contains("&STAT_LAUNCH_APP=2&"));
        assertEquals(0, counts().getInt("STAT_LAUNCH_APP", -1));
    }

    static SharedPreferences counts() {
        return Phone.app().getSharedPreferences("_stat_mgr_", 0);
    }
}
