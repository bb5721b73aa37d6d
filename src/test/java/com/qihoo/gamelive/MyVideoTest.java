/*
 * Tests the "my videos" path: reaching MyVideoActivity from the float bar's more button through
 * SettingActivity, the grid built from files under the public DCIM folder, and what tapping an
 * item or its share child does. video() creates empty files with a chosen modification time, and
 * date() formats that time the way the grid is expected to show it. The assertions therefore
 * compare text and intents, never file contents.
 */
package com.qihoo.gamelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyVideoTest {
    @Test
    public void moreOpensSettingsAndItsEntryMyVideos() throws Exception {
        LiveService service = Phone.launch().get();
        // tap sends real touch events to the bar's window, so both the button's position and its
        // click handling are exercised.
        Phone.tap(service.mFloatbar.mButtonMore);
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        // Building the activity from the started intent gives it whatever extras the app put
        // there.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        settings.findViewById(R.id.button_my_video).performClick();
        assertEquals(MyVideoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsDcimVideosOneFolderDownNewestFirstWithDateAndThumbnail() throws Exception {
        File old = video("old.mp4", 1_000_000_000_000L);
        File sub = video("sub/new.mp4", 1_600_000_000_000L);
        // A file two folders down and one with an upper-case extension are set up so that the
        // count of 2 below proves both are left out.
        video("sub/deeper/deep.mp4", 1_700_000_000_000L);
        video("upper.MP4", 1_700_000_000_000L);
        // What the phone's media decoder reads from the video: its size, 2 ms long, and its middle frame.
        ShadowMediaMetadataRetriever.addMetadata(sub.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(sub.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "96");
        ShadowMediaMetadataRetriever.addMetadata(sub.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
        // The frame is registered at 1000 µs: the 2 ms duration halved is 1 ms, which is the
        // middle frame's time in the microseconds that getFrameAtTime takes.
        ShadowMediaMetadataRetriever.addFrame(sub.getPath(), 1000, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));

        GridView grid = Robolectric.buildActivity(MyVideoActivity.class).setup().get().findViewById(R.id.gridView_my_video);
        // Order trace: sub's time of 1.6e12 ms is newer than old's 1.0e12 ms, so position 0 must
        // show sub's date and position 1 must show old's.
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals(date(sub), ((TextView) first.findViewById(R.id.FilePath)).getText().toString());
        assertEquals(date(old), ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.FilePath)).getText().toString());
        // settle() lets queued background tasks and then the main looper finish, and the thumbnail
        // is read only after that.
        Phone.settle();
        assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.Thumbnail)).getDrawable()).getBitmap());
    }

    @Test
    public void tapOpensAPlayerOrSaysThereIsNoneAndShareShowsItsToast() throws Exception {
        File file = video("a.mp4", 1_000_000_000_000L);
        // With checkActivities on, starting an intent that nothing resolves fails, so the first
        // tap, before any resolve info exists, can only end in the expected toast.
        shadowOf(Phone.app()).checkActivities(true);
        MyVideoActivity videos = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        GridView grid = videos.findViewById(R.id.gridView_my_video);
        grid.performItemClick(null, 0, 0);
        assertEquals("没有安装视频播放器", ShadowToast.getTextOfLatestToast());

        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*");
        shadowOf(videos.getPackageManager()).addResolveInfoForIntent(play, new ResolveInfo());
        grid.performItemClick(null, 0, 0);
        assertEquals(play.toString(), shadowOf(videos).getNextStartedActivity().toString());

        ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(2).performClick();
        assertEquals("share | click | id:" + file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    static String date(File file) {
        // kk is the 1–24 hour field, so a time in the midnight hour prints as 24, not 00.
        return new SimpleDateFormat("yyyy-MM-dd kk:mm").format(new Date(file.lastModified()));
    }

    static File video(String name, long modified) throws Exception {
        // mkdirs on the parent creates nested names such as sub/deeper before the file is made.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }
}
