package com.telmevan.telmevan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test helpers: waits on the main looper for replies that arrive on other threads. */
public final class TestSupport {
    private TestSupport() {}

    /** Runs the main looper until the condition holds; fails after 10 s of wall time. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by the given milliseconds, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The terms of one of the API stand-in's data files, e.g. "quiz_terms.json". */
    public static JSONArray dataTerms(String file) throws Exception {
        return new JSONObject(new String(TestSupport.class.getResourceAsStream("/api/" + file).readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("terms");
    }
}
