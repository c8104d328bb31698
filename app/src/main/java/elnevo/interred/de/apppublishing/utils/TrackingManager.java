package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.util.Log;

/** Records the app's analytics events; this build writes them to the log (no analytics service). */
public class TrackingManager {

    private static final TrackingManager instance = new TrackingManager();

    public static TrackingManager getInstance() {
        return instance;
    }

    public void trackEventNew(Context context, String category, String action, String label, int value) {
        Log.i("TrackingManager", category + "/" + action + "/" + label + "/" + value);
    }
}
