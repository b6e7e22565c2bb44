/*
 * Launches PlayActivity once, with extras parsed from a system property. Until it finishes or the
 * time is up, it idles the main looper every 100 ms and prints each new sound, toast and dialog
 * with the seconds since launch. soundsHeard and toastsSeen are cursors into lists that only grow,
 * so each entry prints once; dialogSeen does the same for the latest dialog. After the loop the
 * activity is destroyed and its result code printed.
 */
package com.elvevia.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import business.BusinessServer;

/**
 * The Unity host's part, run by hand (see README): starts the stand-in business server, launches PlayActivity with
 * the extras of -Dplay.extras (key=value,key=value,...), runs its main looper for -Dplay.seconds and prints what a
 * player would see and hear.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() throws Exception {
        Map<String, String> extras = new LinkedHashMap<>();
        // An unset property splits to one empty piece, which has no '=' and adds nothing. A piece
        // like "=x" is skipped too, and "a=b=c" gives key a the value b=c.
        for (String pair : System.getProperty("play.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                extras.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        // Defaults to 15 s; a value that is not a number throws NumberFormatException.
        long seconds = Long.parseLong(System.getProperty("play.seconds", "15"));
        PlayHost host = new PlayHost();
        BusinessServer server = new BusinessServer();
        System.out.println("launch PlayActivity with " + extras);
        ActivityController<PlayActivity> controller =
                Robolectric.buildActivity(PlayActivity.class, PlayHost.launchIntent(extras)).setup();
        PlayActivity activity = controller.get();
        // This is the live list of shown toasts, so later toasts appear in it without fetching it
        // again.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int toastsSeen = 0;
        int soundsHeard = 0;
        AlertDialog dialogSeen = null;
        long start = System.currentTimeMillis();
        long end = start + seconds * 1000;
        boolean running = true;
        while (running) {
            shadowOf(Looper.getMainLooper()).idle();
            // Worked out after the idle, so the pass that first sees the activity finishing still
            // prints what led to it.
            running = System.currentTimeMillis() < end && !activity.isFinishing();
            String at = String.format("[%5.1f s] ", (System.currentTimeMillis() - start) / 1000.0);
            for (; soundsHeard < host.sounds.size(); soundsHeard++) {
                System.out.println(at + "sound: " + host.sounds.get(soundsHeard));
            }
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                // The toast's text is read from its shadow's text field.
                System.out.println(at + "toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog that has not been printed before is printed.
            if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
                dialogSeen = dialog;
                System.out.println(at + "dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            Thread.sleep(100);
        }
        System.out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0,
                activity.isFinishing() ? "PlayActivity finished" : "PlayActivity still playing; the host closes it");
        // Destroying after the loop covers both endings. The result code printed is whatever the
        // activity has set by then.
        controller.destroy();
        System.out.println("result code: " + shadowOf(activity).getResultCode());
        server.stop();
    }
}
