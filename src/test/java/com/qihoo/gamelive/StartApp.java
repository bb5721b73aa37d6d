/*
 * Runs the app once and reports what it shows. The app's shared_prefs are seeded from target/phone
 * before Phone.launch and copied back after QueuedWork.waitToFinish. The test then prints either
 * the update dialog's texts or the float bar's visible controls and notification, and renders the
 * bar to a PNG. controls walks the view tree depth first, appending to one StringBuilder, and text
 * casts a view to TextView.
 */
package com.qihoo.gamelive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.QueuedWork;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: the phone under Robolectric opens the app from its launcher and starts the service
 * that the app asks for, then prints what the screen shows and saves the float bar as
 * target/floatbar.png. The app's preferences are kept in target/phone between runs, as a phone
 * keeps them. The README gives the command; the default test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File kept = new File("target/phone/shared_prefs");
        File prefs = new File(Phone.app().getDataDir(), "shared_prefs");
        // Copying must come before launch so that the app reads the kept preferences at start.
        // waitToFinish then flushes pending preference writes, so the copy back sees them.
        copy(kept, prefs);
        ServiceController<LiveService> service = Phone.launch();
        QueuedWork.waitToFinish();
        copy(prefs, kept);

        // A null controller means MainActivity did not finish. The latest dialog's version and
        // message views are printed instead.
        if (service == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("update dialog: " + text(dialog.findViewById(R.id.textViewVersion)));
            System.out.println(text(dialog.findViewById(R.id.textViewMessage)));
            return;
        }
        FloatBar bar = service.get().mFloatbar;
        StringBuilder shown = new StringBuilder("float bar shows:");
        controls(bar, shown);
        System.out.println(shown);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        // The bitmap takes the bar's laid-out size, and a zero width or height would make
        // createBitmap throw. NATIVE graphics mode lets draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/floatbar.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("float bar saved as target/floatbar.png");
    }

    static void controls(View view, StringBuilder shown) {
        // Only shown views with an id are printed, by their resource entry name, with their text
        // added for TextViews. Children are still visited when a parent has no id.
        if (view.isShown() && view.getId() != View.NO_ID) {
            shown.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                shown.append('(').append(text(view)).append(')');
            }
        }
        // The condition rechecks instanceof, so a plain View runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            controls(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // listFiles returns null for a missing folder, as on a first run, and that is treated as
        // empty. Only top-level files are copied, and existing ones are overwritten.
        for (File file : from.listFiles() == null ? new File[0] : from.listFiles()) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
