/*
 * Checks how IntervalUtils parses comma-separated bound:interval rules and picks an interval for a
 * round-trip time. It also checks that bad rule text makes init fail and keeps the 60 s default.
 */
package com.privilin.hmcp.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntervalUtilsTest {

    @Test
    public void picksTheIntervalOfTheHighestBoundNotAboveTheRoundTrip() {
        // Rules need not be sorted and may carry spaces. For 49 the highest bound not above it is
        // 0, giving 1000. For 50 the bound 50 itself applies, giving 3000. For 5000 the bound 200
        // applies, giving 10000.
        IntervalUtils rules = new IntervalUtils("50:3000, 0:1000,200:10000");
        assertTrue(rules.isInitSuccess());
        assertEquals(1000, rules.getIntervalTimeByUseTime(49));
        assertEquals(3000, rules.getIntervalTimeByUseTime(50));
        assertEquals(10000, rules.getIntervalTimeByUseTime(5000));
        // When no bound is at or below the time (10 under 100), the single rule's interval 2000 is
        // still returned, not the default.
        assertEquals(2000, new IntervalUtils("100:2000").getIntervalTimeByUseTime(10));
    }

    @Test
    public void badRuleTextFailsAndKeepsTheDefaultInterval() {
        // A missing interval, a non-numeric bound, a zero interval and a third field each make
        // init fail.
        for (String text : new String[] {"0:1000,50", "0:1000,x:2000", "0:0", "0:1000:5"}) {
            IntervalUtils rules = new IntervalUtils(text);
            assertFalse(text, rules.isInitSuccess());
            assertEquals(60 * 1000, rules.getIntervalTimeByUseTime(10));
        }
    }
}
