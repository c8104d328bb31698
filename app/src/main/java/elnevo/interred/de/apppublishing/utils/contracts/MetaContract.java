/*
 * Declares the shared authority, the base URI and a meta path segment, with no table or column
 * names.
 */
package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;

public class MetaContract {

    public static final String AUTHORITY = "de.test.swp";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final String META_PATH = "meta";
}
