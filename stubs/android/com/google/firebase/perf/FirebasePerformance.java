/*
 * Stand-in for Firebase Performance (not served by the registry here; no Firebase backend): a trace
 * measures its own duration and logs it when stopped.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    public static Trace startTrace(String name) {
        return new Trace(name);
    }
}
