/*
 * Helps tests and the example launch PlayActivity and observe it. The constructor hooks
 * Robolectric's media player so every sound source set on it is recorded by name. extras() gives a
 * full set of launch extras, launchIntent() puts them on an intent, and runUntil() waits on the
 * main looper.
 */
package com.elvevia.cloud;

import android.content.Context;
import android.content.Intent;

import com.privilin.hmcp.HmcpHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part, for the tests and the example: launches PlayActivity as the Unity game does and hears its sounds. */
final class PlayHost {

    /** The names of the raw sounds that the media player was given, in order. */
    final List<String> sounds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Maps each raw sound's android.resource URI to its resource entry name, since the player's
     * data source is matched in that URI form.
     */
    PlayHost() {
        Context context = RuntimeEnvironment.getApplication();
        Map<DataSource, String> names = new HashMap<>();
        for (int id : new int[] {R.raw.m1, R.raw.m3, R.raw.tip}) {
            names.put(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
                    context.getResources().getResourceEntryName(id));
        }
        // The provider is static in ShadowMediaPlayer, so the last PlayHost built is the one that
        // records. An unknown source is recorded as "?", and every sound gets a 400 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(names.getOrDefault(source, "?"));
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
    }

    static Map<String, String> extras() {
        // A new mutable map on each call, so a test may remove entries. Insertion order keeps the
        // printed extras in a fixed order.
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("tenantId", "tenant1");
        extras.put("tenantSecret", "secret1");
        extras.put("gameId", "game1");
        extras.put("userId", "dev1_app1");
        extras.put("deviceId", "dev1");
        extras.put("begintime", "20261216");
        extras.put("cloudChannel", "channel1");
        extras.put("resolution", "720p");
        extras.put("gameChannel", "gc1");
        extras.put("InitialRes", "1");
        extras.put("startType", "0");
        return extras;
    }

    static Intent launchIntent(Map<String, String> extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        // Every extra goes in as a String.
        extras.forEach(intent::putExtra);
        return intent;
    }

    /** Runs the main looper until done holds or millis have passed; says whether it holds. */
    static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        return HmcpHost.runUntil(done, millis);
    }
}
