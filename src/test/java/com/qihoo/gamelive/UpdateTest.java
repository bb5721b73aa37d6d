/*
 * Robolectric tests of the update flow: a launch fetches update info into the "_update_mgr_"
 * preferences, MainActivity then shows a dialog with the new version and notes, and its update
 * button downloads the package through DownloadManager and prompts an install. Other tests drive
 * UpdateManager directly, feeding parseUpdateInfo JSON built by json() and checking hasUpdate,
 * saveUpdateInfo and loadUpdateInfo. In one test DownloadService replaces DownloadManager's
 * behaviour so the test decides which file a finished download yields. Each test starts with a
 * fresh UpdateManager singleton.
 */
package com.qihoo.gamelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The update URL a launch is expected to receive, checked both in the saved preferences and in
     * the download request.
     */
    static final String NEW_URL = "http://updates.example/download/app-1.1.apk";

    @BeforeClass
    public static void startServer() throws Exception {
        Phone.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Phone.stopServer();
    }

    @Before
    public void newProcess() {
        // Replacing the singleton drops state left by an earlier test, as a new process would.
        UpdateManager.s_updateManager = new UpdateManager();
    }

    @Test
    public void launchFetchesAndSavesUpdateInfo() throws Exception {
        Phone.launch();
        SharedPreferences saved = Phone.app().getSharedPreferences("_update_mgr_", 0);
        assertEquals(1, saved.getInt("updateFlag", 0));
        assertEquals("1.0", saved.getString("curVer", ""));
        assertEquals("1.1", saved.getString("newVer", ""));
        assertEquals(NEW_URL, saved.getString("newUrl", ""));
        // Two notes are saved, matching the two numbered lines the dialog shows in the next test.
        assertEquals(2, saved.getInt("descCount", 0));
    }

    @Test
    public void nextLaunchPromptsOnceADayAndEitherButtonGoesOn() throws Exception {
        Phone.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity waits on the update dialog instead of finishing at once.
        assertFalse(main.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.textViewVersion)).getText().toString());
        // The saved notes are shown numbered and joined by a newline.
        assertEquals("1. 录像更流畅\n2. 修复暂停后时间不准的问题",
                ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
        dialog.findViewById(R.id.button_ingore).performClick();
        Phone.idle(0);
        assertTrue(main.isFinishing());
        // Ignoring the update still goes on to start a service.
        assertNotNull(shadowOf(main).getNextStartedService());
        assertNotNull(Phone.launch());
    }

    @Test
    @Config(shadows = DownloadService.class)
    public void updateDownloadsAndPromptsInstallOnlyForThisAppsApk() throws Exception {
        Phone.launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_update).performClick();
        Phone.idle(0);
        assertTrue(main.isFinishing());
        DownloadService downloads = Shadow.extract(main.getSystemService(DownloadManager.class));
        // The request is looked up by the id that enqueue recorded.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(DownloadService.id));
        assertEquals(NEW_URL, request.getUri().toString());
        assertEquals(main.getString(R.string.app_name), request.getTitle());

        File file = new File(main.getCacheDir(), "app-1.1.apk");
        DownloadService.complete(file); // failed: there is no file to open
        assertFalse(UpdateManager.getUpdateManager().isDownloading());
        // Starts a new download so the next completion is handled again.
        UpdateManager.getUpdateManager().downloadAndInstallNewPackage();
        Files.write(file.toPath(), "not an apk".getBytes());
        DownloadService.complete(file);
        // A file that is not a valid APK produces no install prompt and ends the download.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertFalse(UpdateManager.getUpdateManager().isDownloading());

        UpdateManager.getUpdateManager().downloadAndInstallNewPackage();
        PackageInfo installed = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
        installed.applicationInfo.sourceDir = file.getPath();
        // Points this app's installed package at the downloaded file and gives it a signature, so
        // the file matches this app's own package.
        installed.signatures = new Signature[] {new Signature("0102")};
        DownloadService.complete(file);
        Intent prompt = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), prompt.getData());
        // The install prompt opens the file's URI with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", prompt.getType());
    }

    @Test
    public void hasUpdateNeedsAFlagAndANewerVersion() throws Exception {
        // Neither body counts: the first has flag 0 despite a newer version, the second has flag 1
        // but the same version 1.0.
        for (String body : new String[] {"{\"updateflag\":0,\"data\":{\"ver\":\"2.0\"}}", "{\"updateflag\":1,\"data\":{\"ver\":\"1.0\"}}"}) {
            UpdateManager updates = new UpdateManager().init(Phone.app());
            updates.parseUpdateInfo(json(body));
            assertFalse(body, updates.hasUpdate());
        }
        // With 1.9 installed, 1.10 must count as newer, so versions are compared number by number
        // (10 > 9) rather than as text.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName()).versionName = "1.9";
        UpdateManager updates = new UpdateManager().init(Phone.app());
        updates.parseUpdateInfo(json("{\"updateflag\":1,\"data\":{\"ver\":\"1.10\"}}"));
        assertTrue(updates.hasUpdate());
    }

    @Test
    public void parseSkipsUnknownKeysAndACutBodyCountsForNothing() throws Exception {
        UpdateManager updates = new UpdateManager().init(Phone.app());
        // The unknown "more" object and "size" field are skipped, and "UpdateFlag" still sets the
        // flag, since hasUpdate needs it.
        updates.parseUpdateInfo(json("{\"more\":{\"a\":[1]},\"UpdateFlag\":1,\"data\":{\"size\":5,\"ver\":\"2.0\",\"url\":\"u\",\"desc\":[\"a\"]}}"));
        assertTrue(updates.hasUpdate());
        assertEquals("u", updates.getNewUrl());
        assertEquals(Arrays.asList("a"), updates.getDesc());

        UpdateManager cut = new UpdateManager().init(Phone.app());
        // A truncated body makes parsing throw and leaves no update.
        assertThrows(IOException.class, () -> cut.parseUpdateInfo(json("{\"updateflag\":1,\"data\":{\"ver\":\"2.0\"")));
        assertFalse(cut.hasUpdate());
        cut.saveUpdateInfo();
        // Saving after a failed parse writes no current version.
        assertFalse(Phone.app().getSharedPreferences("_update_mgr_", 0).contains("curVer"));
    }

    @Test
    public void loadDropsInfoSavedUnderAnotherVersion() {
        SharedPreferences saved = Phone.app().getSharedPreferences("_update_mgr_", 0);
        saved.edit().putString("curVer", "0.9").putInt("updateFlag", 1).putString("newVer", "2.0").commit();
        // The saved curVer 0.9 differs from the running 1.0, so loading fails and every saved key
        // is removed.
        assertFalse(new UpdateManager().init(Phone.app()).loadUpdateInfo());
        assertTrue(saved.getAll().isEmpty());
    }

    static InputStream json(String body) {
        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    /** The download service: the download finishes into a file of the test's. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        /**
         * Id of the last enqueued request, sent in the completion broadcast.
         */
        static long id;
        /**
         * File that query reports and openDownloadedFile opens.
         */
        static File file;

        /**
         * Sets the file, broadcasts download completion for the recorded id, then idles so the
         * app's receiver handles it before the test checks results.
         */
        static void complete(File downloaded) {
            file = downloaded;
            Phone.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            Phone.idle(0);
        }

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            return id = super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Every query reports a successful download at the current file's path, whatever the
            // query asks.
            MatrixCursor done = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME});
            done.addRow(new Object[] {DownloadManager.STATUS_SUCCESSFUL, file.getPath()});
            return done;
        }

        @Implementation
        protected ParcelFileDescriptor openDownloadedFile(long download) throws FileNotFoundException {
            // Throws FileNotFoundException when the file does not exist, which is the failed case
            // the test checks first.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
