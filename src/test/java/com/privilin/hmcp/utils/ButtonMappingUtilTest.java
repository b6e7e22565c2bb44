/*
 * Checks the two JSON layouts that ButtonMappingUtil.initButtonMappings accepts. Text with a
 * "version" key fills an event map keyed by keyCode and leaves the ButtonMappings null. Text
 * without one fills a ButtonMappings and leaves the version "" and the map empty. Text that cannot
 * be parsed, or has the wrong shape, leaves all three at those empty values.
 */
package com.privilin.hmcp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.PointCoord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ButtonMappingUtilTest {

    @Test
    public void versionedMapPutsEachKeyUnderItsCode() {
        ButtonMappingUtil util = new ButtonMappingUtil();
        // There are three keys: 999 with an rx value, 100 marked isFn, and 100096 with a one-point
        // pointList whose runTime is 50.
        util.initButtonMappings("{\"version\":\"2\",\"keys\":[{\"keyCode\":999,\"x\":0.2,\"y\":0.7,\"rx\":0.1},"
                + "{\"keyCode\":100,\"isFn\":true},{\"keyCode\":100096,\"x\":0.5,\"y\":0.4,"
                + "\"pointList\":[{\"x\":0.1,\"y\":0.2,\"runTime\":50,\"keyType\":2}]}]}");
        Map<Integer, PointCoord> map = util.getMappingEventMap();
        assertEquals("2", util.getVersion());
        assertEquals(3, map.size());
        assertEquals(0.1f, map.get(999).rx, 0f);
        assertTrue(map.get(100).isFn);
        assertEquals(100096, map.get(100096).keyCode);
        assertEquals(50, map.get(100096).pointList.get(0).runTime);
        assertNull(util.getButtonMapping());
    }

    @Test
    public void unversionedMapIsAButtonMappingsAndBadTextIsNoMap() {
        ButtonMappingUtil util = new ButtonMappingUtil();
        util.initButtonMappings("{\"buttonA\":{\"x\":0.8,\"y\":0.7},\"buttonFn\":100}");
        ButtonMappings mappings = util.getButtonMapping();
        assertEquals("", util.getVersion());
        assertEquals(0.8f, mappings.buttonA.x, 0f);
        assertEquals(100, mappings.buttonFn);
        assertTrue(util.getMappingEventMap().isEmpty());

        // The cases are a cut-off object, an array and a literal null; each gets a new util so
        // that no earlier state carries over.
        for (String bad : new String[]{"{\"version\":", "[1]", "null"}) {
            util = new ButtonMappingUtil();
            util.initButtonMappings(bad);
            assertEquals("", util.getVersion());
            assertNull(util.getButtonMapping());
            assertTrue(util.getMappingEventMap().isEmpty());
        }
    }
}
