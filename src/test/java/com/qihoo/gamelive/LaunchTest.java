/*
 * Two Robolectric checks of app start. The first goes through Phone.launch, which builds
 * MainActivity from the launcher intent and then the LiveService it started, and inspects the
 * crash handler, the float bar's buttons and the foreground notification text. The second drives
 * MainActivity's three buttons directly and reads back which service or activity each one asked
 * for.
 */
package com.qihoo.gamelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchStartsTheBarAndFinishes() throws Exception {
        // launch() returns null when MainActivity does not finish, so get() here fails the test if
        // the app stays on its own screen.
        LiveService service = Phone.launch().get();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(service.mFloatbar.isAttachedToWindow());
        assertEquals(View.VISIBLE, service.mFloatbar.mButtonStart.getVisibility());
        assertEquals(View.GONE, service.mFloatbar.mButtonStop.getVisibility());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getText(R.string.nofity_state_normal), shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void mainScreenButtonsStartStopAndOpenSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing first drops any service started during setup, so the next started service is
        // the one the open button asked for.
        shadowOf(Phone.app()).clearStartedServices();
        main.findViewById(R.id.button_open_float).performClick();
        assertEquals(LiveService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        main.findViewById(R.id.button_close_float).performClick();
        assertEquals(LiveService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        main.findViewById(R.id.button_setting).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
    }
}
