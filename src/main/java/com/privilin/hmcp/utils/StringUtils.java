/*
 * Small helpers for report and prompt text. Each one turns a null input into an empty string
 * instead of throwing, so server text that may be missing can be passed in directly.
 */
package com.privilin.hmcp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text helpers of the SDK's reports and prompts.
 */
public class StringUtils {
    /** The placeholder a server prompt text holds for its value. */
    private static final String PLACEHOLDER = "%s";

    /** The UTF-8 bytes of text in Base64 on one line; "" for null. */
    public static String encodeToBase64String(String text) {
        if (text == null) {
            return "";
        }
        // NO_WRAP keeps the Base64 text on one line. The default flags would insert line breaks
        // every 76 characters.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Text on one line: each run of tabs and line breaks becomes one space; "" for null. */
    public static String replaceSpecialStr(String text) {
        // The whole run collapses to one space, so "a\t\r\nb" becomes "a b". Plain spaces are left
        // as they are.
        return text == null ? "" : text.replaceAll("[\\t\\r\\n]+", " ");
    }

    /** The template with each "%s" replaced by value; "" for a null template. */
    public static String replaceString(String template, String value) {
        if (template == null) {
            return "";
        }
        // String.replace swaps every occurrence literally, not as a regex or a format. For
        // example, "Wait %s, then %s" with "5s" gives "Wait 5s, then 5s". A null value removes the
        // placeholders.
        return template.replace(PLACEHOLDER, value == null ? "" : value);
    }
}
