/*
 * Robolectric tests that launch PlayActivity with intent extras. They check what it does to the
 * shared CloudGameManager, which toasts it shows, which raw sounds it plays and what it sends the
 * BusinessServer. setUp builds a PlayHost, which records sound names, and a BusinessServer.
 * tearDown destroys the last launched activity unless it is already destroyed, then stops the
 * server. Timed behaviour goes through PlayHost.runUntil, which idles the main looper in real
 * time, so those tests take seconds.
 */
package com.elvevia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;

import com.migu.tob.cloudgame.CloudGameManager;
import com.migu.tob.cloudgame.CloudGameManager.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import business.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private static final String THREE_MINUTES = "游戏时长仅剩3分钟,右上角扫码续费游戏不中断！";
    private static final String ONE_MINUTE = "游戏时长仅剩1分钟,右上角扫码续费游戏不中断！";

    /**
     * getInstance() gives the one manager the activity drives, so its state and game option are
     * read here after each launch.
     */
    private final CloudGameManager manager = CloudGameManager.getInstance();
    private PlayHost host;
    private BusinessServer server;
    private ActivityController<PlayActivity> controller;

    @Before
    public void setUp() throws IOException {
        // PlayHost installs the media player hook that fills host.sounds. It has to exist before
        // any launch, or the first-frame tip would not be recorded.
        host = new PlayHost();
        server = new BusinessServer();
    }

    @After
    public void tearDown() {
        // The lifecycle test destroys its own activity; this check keeps it from being destroyed
        // twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        server.stop();
    }

    private PlayActivity launch(Map<String, String> extras) {
        // setup() takes the activity through create, start and resume. The controller of the
        // latest launch replaces any earlier one in the field.
        controller = Robolectric.buildActivity(PlayActivity.class, PlayHost.launchIntent(extras)).setup();
        return controller.get();
    }

    private PlayActivity launch() {
        return launch(PlayHost.extras());
    }

    @Test
    public void startsTheGameFromTheLaunchExtras() {
        launch();
        assertEquals(State.PLAYING, manager.getState());
        // Each value comes unchanged from PlayHost.extras().
        assertEquals("tenant1", manager.getGameOption().tenantId);
        assertEquals("game1", manager.getGameOption().gameId);
        assertEquals("dev1_app1", manager.getGameOption().userId);
        assertEquals("dev1", manager.getGameOption().deviceId);
    }

    @Test
    public void missingExtraToastsAndFinishes() {
        // Each missing extra gets its own launch. The name is the assertion message, so a failure
        // says which extra it was.
        for (String name : new String[] {"gameId", "InitialRes"}) {
            Map<String, String> extras = PlayHost.extras();
            extras.remove(name);
            PlayActivity activity = launch(extras);
            assertEquals(name, "缺少启动参数", ShadowToast.getTextOfLatestToast());
            assertTrue(name, activity.isFinishing());
        }
    }

    @Test
    public void unpaidDeviceClosesTheGame() throws Exception {
        PlayActivity activity = launch();
        // No paid end time is set for dev1 here. The activity closes the game on its own within 8
        // s, with RESULT_OK.
        assertTrue(PlayHost.runUntil(activity::isFinishing, 8000));
        assertEquals(State.CLOSED, manager.getState());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void lastMinutesWarnOnceWithSoundToastAndTemplate() throws Exception {
        // The paid end is 45 s ahead, in epoch seconds. That is under both the three-minute and
        // the one-minute threshold, so after the tip sound come m3 and then m1.
        server.setPaidEndTime("dev1", System.currentTimeMillis() / 1000 + 45);
        PlayActivity activity = launch();
        // PlayAudio keeps its player in a static field, read here so its state can be checked once
        // the warnings are done.
        MediaPlayer tip = ReflectionHelpers.getStaticField(PlayAudio.class, "mediaPlayer");
        assertTrue(host.sounds.toString(), PlayHost.runUntil(() -> host.sounds.contains("m1"), 8000));
        assertEquals(Arrays.asList("tip", "m3", "m1"), host.sounds);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tip).getState());
        assertTrue(ShadowToast.showedToast(THREE_MINUTES));
        assertEquals(ONE_MINUTE, ShadowToast.getTextOfLatestToast());
        // Six more seconds with a condition that never holds. The sound list and toast count must
        // not grow, so each warning fires only once.
        PlayHost.runUntil(() -> false, 6000);
        assertEquals(Arrays.asList("tip", "m3", "m1"), host.sounds);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertEquals(1, server.getTemplates().size());
        Map<String, String> form = server.getTemplates().get(0);
        // appid matches the part of the userId extra after the underscore, and name matches the
        // begintime extra.
        assertEquals("app1", form.get("appid"));
        assertEquals("dev1", form.get("device"));
        assertEquals("20261216", form.get("name"));
        assertEquals("3", form.get("type"));
    }

    @Test
    public void closeButtonAsksToConfirm() {
        PlayActivity activity = launch();
        activity.findViewById(R.id.gameClose).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only dismisses; idling the looper lets the dismissal run before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(State.PLAYING, manager.getState());

        activity.findViewById(R.id.gameClose).performClick();
        // The positive button finishes the activity with RESULT_OK and closes the game.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(State.CLOSED, manager.getState());
    }

    @Test
    public void keyboardAndGamepadButtons() {
        PlayActivity activity = launch();
        activity.findViewById(R.id.gameKeyboard).performClick();
        assertTrue(manager.isPcKeyboardShown());
        // The gamepad button toggles: the first click shows it, the second hides it.
        activity.findViewById(R.id.gameJoyboard).performClick();
        assertTrue(manager.isPcGamePadVisible());
        activity.findViewById(R.id.gameJoyboard).performClick();
        assertFalse(manager.isPcGamePadVisible());
    }

    @Test
    public void firstFrameSoundsTheTipAndRegistersForVideoData() {
        PlayActivity activity = launch();
        // Right after launch only the tip has played, and the activity itself is the video stream
        // listener.
        assertEquals(Arrays.asList("tip"), host.sounds);
        assertSame(activity, manager.getVideoStreamListener());
    }

    @Test
    public void statusCodesToastIgnoreOrExit() {
        PlayActivity activity = launch();
        // Traced cases: 2014 shows nothing. 10012 toasts its message and keeps playing. 20100
        // toasts, finishes and closes without leaving the queue.
        activity.onStatus(2014, "ignored");
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onStatus(10012, "正在排队");
        assertEquals("正在排队", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onStatus(20100, "服务异常");
        assertEquals("服务异常", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(manager.isQueueExited());
        assertEquals(State.CLOSED, manager.getState());

        // The previous activity has finished, so each further case needs a new launch.
        activity = launch();
        activity.onStatus(99999, "oops");
        // A code with no case of its own toasts a prefix, the code in brackets and the message,
        // then finishes.
        assertEquals("其他异常 [99999]    oops", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = launch();
        activity.onStatus(10051, "queue");
        assertTrue(activity.isFinishing());
        // 10051 finishes and also leaves the queue.
        assertTrue(manager.isQueueExited());
    }

    @Test
    public void lifecyclePausesResumesStopsAndCloses() {
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        assertEquals(State.PAUSED, manager.getState());
        controller.resume();
        assertEquals(State.PLAYING, manager.getState());
        // Stopping after a pause gives STOPPED while the tip player is still STARTED. Only destroy
        // closes the game and ends the player.
        controller.pause().stop();
        assertEquals(State.STOPPED, manager.getState());
        MediaPlayer tip = ReflectionHelpers.getStaticField(PlayAudio.class, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tip).getState());
        controller.destroy();
        assertEquals(State.CLOSED, manager.getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tip).getState());
    }
}
