/*
 * Parses the server's ping2 interval text once, in the constructor, into a table sorted by fromMs.
 * The table then answers how long to wait before the next ping2 for a measured time. Callers can
 * check isInitSuccess and then query getIntervalTimeByUseTime any number of times.
 */
package com.privilin.hmcp.business;

import com.privilin.hmcp.utils.LogUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * The ping2 interval rules from the server config: comma-separated "fromMs:intervalMs" entries,
 * e.g. "0:1000,50:3000,200:10000". A round trip takes the interval of the highest fromMs not above
 * it (the lowest entry's below all); "0:1000,50:3000" gives 1000 ms for 49 and 3000 ms for 50.
 * Any malformed entry fails the whole text.
 */
public class IntervalUtils {
    private static final String TAG = "IntervalUtils";
    /**
     * Returned while no rules parsed: the ping2 loop's own default.
     */
    private static final int DEFAULT_INTERVAL = 1000 * 60;

    /**
     * Kept sorted by fromMs so that floorEntry can pick the rule for a given time. A repeated
     * fromMs keeps the interval of the later entry.
     */
    private final TreeMap<Long, Integer> mRules = new TreeMap<>();

    public IntervalUtils(String intervalSource) {
        try {
            for (String rule : intervalSource.split(",")) {
                String[] parts = rule.split(":");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("bad rule " + rule);
                }
                int interval = Integer.parseInt(parts[1].trim());
                // A zero or negative interval counts as malformed as well.
                if (interval <= 0) {
                    throw new IllegalArgumentException("bad rule " + rule);
                }
                mRules.put(Long.parseLong(parts[0].trim()), interval);
            }
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "bad ping2 interval rules: " + intervalSource, e);
            // A null or empty source also ends here, because the split throws or the length check
            // fails. The table is therefore either fully parsed or empty, never partly filled.
            mRules.clear();
        }
    }

    public boolean isInitSuccess() {
        return !mRules.isEmpty();
    }

    public int getIntervalTimeByUseTime(long useTime) {
        if (mRules.isEmpty()) {
            return DEFAULT_INTERVAL;
        }
        Map.Entry<Long, Integer> rule = mRules.floorEntry(useTime);
        // For example, "10:500,100:2000" has no floor entry for a time of 5, so that time gets the
        // lowest entry's 500.
        return rule != null ? rule.getValue() : mRules.firstEntry().getValue();
    }
}
