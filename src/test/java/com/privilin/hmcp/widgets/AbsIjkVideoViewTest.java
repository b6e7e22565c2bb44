/*
 * Exercises AbsIjkVideoView through an RtcVideoView built on Robolectric's application. One test
 * covers the scene set, which is added to and removed from as bit flags. The other covers prompt
 * lookups, which the test expects to come from the meta infos of an accepted answer and otherwise
 * from fixed texts once ResourceManager is initialised.
 */
package com.privilin.hmcp.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.rtc.widgets.RtcVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AbsIjkVideoViewTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own view and
     * no scene flags carry over between tests.
     */
    private final AbsIjkVideoView view = new RtcVideoView(RuntimeEnvironment.getApplication());

    @Test
    public void scenesAreKeptAsBitFlags() {
        view.addScene(1L);
        view.addScene(4L);
        assertTrue(view.queryScene(1L));
        // 5 is 1|4 and both of those bits are set, so this holds whether the query needs any of
        // its bits or all of them.
        assertTrue(view.queryScene(5L));
        // Bit 2 was never added.
        assertFalse(view.queryScene(2L));
        // Removing 1 clears only that bit, so 4 is still set afterwards.
        view.removeScene(1L);
        assertFalse(view.queryScene(1L));
        assertTrue(view.queryScene(4L));
    }

    @Test
    public void promptsComeFromTheMetaInfosElseFromTheSdksOwnTexts() {
        // Initialised first, with a null second argument, so that the lookups of keys the answer
        // did not send can find their texts.
        ResourceManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
        HashMap<String, String> meta = new HashMap<>();
        meta.put("prompt_game_over", "Game over after %s");
        // The other parts of the answer are passed as empty lists and an empty map.
        view.onReceiveMetaInfos(0xff00ff00, meta, new ArrayList<>(), new HashMap<>(), new ArrayList<>());

        assertEquals("Game over after %s", view.getMetaInfoByKey("prompt_game_over"));
        // The extra argument fills the %s, so "Game over after %s" with "30 min" becomes "Game
        // over after 30 min".
        assertEquals("Game over after 30 min", view.getMetaInfoByKey("prompt_game_over", "30 min"));
        assertEquals("The game failed, please try again", view.getMetaInfoByKey("prompt_hmcp_error"));
        assertEquals("The game stops in 5 min", view.getMetaInfoByKey("toast_saas_ready_to_stop", "5 min"));
        // A key with no text anywhere gives an empty string, not null.
        assertEquals("", view.getMetaInfoByKey("key_map_content_tv"));

        // Meta infos of a failed answer are not taken.
        HashMap<String, String> refused = new HashMap<>();
        refused.put("prompt_game_over", "other");
        view.onReceiveMetaInfos(1, refused, new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        // The earlier text is still there, so a refused answer neither replaces nor clears the
        // meta infos.
        assertEquals("Game over after %s", view.getMetaInfoByKey("prompt_game_over"));
    }
}
