/*
 * Stand-in for Firebase Performance's Trace (not served by the registry here): logs the traced time.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;
    private final long start = System.nanoTime();

    public Trace(String name) {
        this.name = name;
    }

    public void stop() {
        Log.v("Trace", name + ": " + (System.nanoTime() - start) / 1000 + " µs");
    }
}
