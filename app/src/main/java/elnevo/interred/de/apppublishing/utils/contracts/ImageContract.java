package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class ImageContract {

        public static final String AUTHORITY = "de.test.swp";
        public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
        public static final String CONTENT_PATH = "image";

        public static class ImageEntry implements BaseColumns {
            public static Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(CONTENT_PATH).build();
            /**
             * The URI segment is image while the table is image_cache, so the two strings change
             * independently.
             */
            public static String TABLE_NAME = "image_cache";
            public static String IMAGE_URL = "image_url";
            public static String IMAGE_LOCAL_PATH = "image_local_path";
            public static String TIMESTAMP = "timestamp";
        }

}
