/*
 * Checks that ErrorInfo.put returns the same instance, so calls can be chained, and that a null
 * key is dropped without an exception or a break in the chain. The JSON text keeps only the two
 * valid entries.
 */
package com.privilin.hmcp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorInfoTest {

    @Test
    public void putChainsAndABadKeyDoesNotThrow() throws Exception {
        ErrorInfo info = new ErrorInfo();
        assertSame(info, info.put("errorCode", "100099011").put(null, "x").put("errorMessage", "timeout"));
        JSONObject json = new JSONObject(info.toString());
        assertEquals(2, json.length());
        assertEquals("100099011", json.getString("errorCode"));
        assertEquals("timeout", json.getString("errorMessage"));
    }
}
