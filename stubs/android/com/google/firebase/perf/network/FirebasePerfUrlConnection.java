/*
 * Stand-in for Firebase Performance's URL instrumentation (not served by the registry here): the
 * connection is handed back as it is.
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static Object instrument(URLConnection connection) {
        return connection;
    }
}
