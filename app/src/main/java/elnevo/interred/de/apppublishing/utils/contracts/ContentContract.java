package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContentContract {

    public static final String AUTHORITY = "de.test.swp";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONTENT_PATH = "navigation";

    public static class ContentData implements BaseColumns {
        /**
         * Built with appendEncodedPath, so CONTENT_PATH is inserted without percent-encoding.
         */
        public static Uri CONTENT_URI = BASE_URI.buildUpon().appendEncodedPath(CONTENT_PATH).build();
        public static String TABLE_NAME = "content_table";
        public static String REQUEST_URL = "request_url";
        public static String JSON_CONTENT = "json";
        public static String TIMESTAMP = "timestamp";
    }
}
