package elnevo.interred.de.apppublishing.utils.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class ConfigContract {

    /**
     * The same authority string is repeated in every contract class and equals APPLICATION_ID in
     * the BuildConfig classes, so all these URIs name one provider authority, and changing it
     * means changing each copy.
     */
    public static final String AUTHORITY = "de.test.swp";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONFIG_CHECKSUM_CONSTANT = "CHECKSUM";

    public static final String CONFIG_PATH = "config";
    public static final Uri CONFIG_URI= BASE_URI.buildUpon().appendPath(CONFIG_PATH).build();

    public static final String OLD_PDF_PATH = "old_pdf";
    public static final Uri OLD_PDF_URI= CONFIG_URI.buildUpon().appendPath(OLD_PDF_PATH).build();

    public static final String ADDITIONAL_DATASOURCE_PATH = "additional_datasources";
    public static final String ACCESS_GROUPS_PATH = "access_groups";
    public static final String PURCHASE_PATH = "purchases";
    public static final String PURCHASE_ACCESS_GROUP_RELATION = "purchase_access_group_relation";

    public static final String URL_PATH = "url";
    public static final String GRID_PATH = "grid";
    public static final String RESSORTS_PATH = "ressorts";
    public static final String NEWSTICKER_TARGET_PATH = "newsticker";
    public static final String USER_PATH = "user_data";
    public static final String AD_PATH = "ad";
    public static final String REGION_IDS_PATH = "region_ids";
    public static final String SUPPORTED_SERVERS_PATH = "supported_servers";
    public static final String MEDIA_ICON_PATH = "media_icons";
    public static final String OFFLINE_DOCUMENT_CACHE = "offline_document_cache";
    public static final String GRID_DEFINITION_PATH = "grid_definition";
    public static final String HT_ACCESS_PATH = "htaccess";
    public static final String GDPR_PATH = "gdpr";
    public static final String KILL_SCREEN_PATH = "kill_screen";
    public static final String SEARCH_PATH = "search";

    public static class HTAccessEntry implements BaseColumns {
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(HT_ACCESS_PATH).build();
        public static String TABLE_NAME = "ht_access_table";
        public static String URL = "base_url";
        public static String USERNAME = "username";
        public static String PASSWORD = "password";
    }

    /**
     * The OFFLINE_URL constant is stored under the column text source_url, so queries must use the
     * constant rather than a string built from its name.
     */
    public static class OfflineDocumentCache implements BaseColumns {
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(OFFLINE_DOCUMENT_CACHE).build();
        public static String TABLE_NAME = "document_cache";
        public static String OFFLINE_URL = "source_url";
        public static String ONLINE_URL = "online_url";
        public static String TITLE = "title";
        public static String SUBTITLE = "subtitle";
        public static String REGION = "region";
        public static String RELEASE_DATE = "date";
        public static String IMAGE_URL = "image_url";
        public static String LOCAL_PATH = "local_path";
        public static String DOWNLOAD_DATE = "download_date";
    }

    /**
     * Stores a grid definition as JSON text in one column, grid_json, next to the BaseColumns _ID.
     */
    public static class GridDefinitionEntry implements BaseColumns {
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(GRID_DEFINITION_PATH).build();
        public static String TABLE_NAME = "grid_definition";
        public static String GRID_JSON = "grid_json";
    }

    public static class DataProtectionEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(GDPR_PATH).build();
        public static final String TABLE_NAME = "gdpr_info";
        public static final String GDPR_HEADLINE = "headline";
        public static final String GDPR_MAINTEXT = "maintext";
        public static final String GDPR_BOXTEXT = "boxtext";
        public static final String BUTTON_TEXT = "buttontext";
        public static final String DATE = "date";
    }

    public static class MediaEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(MEDIA_ICON_PATH).build();
        public static final String TABLE_NAME = "media_icons";
        public static final String MEDIA_NAME = "name";
        public static final String MEDIA_TYPE = "type";
        public static final String MEDIA_LOCAL_PATH = "path";
        public static final String MEDIA_CHECKSUM = "checksum";

    }

    /**
     * Each row holds a version, a deactivate_app flag, a display frequency, several link fields
     * and a date_from/date_to pair.
     */
    public static class KillScreenEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(KILL_SCREEN_PATH).build();
        public static final String TABLE_NAME = "kill_screen";
        public static final String VERSION = "version";
        public static final String DEACTIVATE_APP = "deactivate_app";
        public static final String DISPLAY_FREQ = "display_freq";
        public static final String LINK_TITLE = "link_title";
        public static final String LINK_TEXT = "link_text";
        public static final String LINK_ACTIVE = "link_active";
        public static final String LINK_URL = "link_url";
        public static final String DATE_FROM = "date_from";
        public static final String DATE_TO = "date_to";

    }

    /**
     * The SET constant maps to the column text my_set.
     */
    public static class SearchEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendEncodedPath(SEARCH_PATH).build();
        public static final String TABLE_NAME = "search";
        public static final String SOURCE_TYPE = "source_type";
        public static final String TEMPLATE = "template";
        public static final String SET = "my_set";

    }

    /**
     * The URI segment purchase_access_group_relation and the table name
     * PURCHASE_ACCESSGROUP_MAPPING are separate strings, so renaming one does not change the
     * other.
     */
    public static class PurchaseAccessGroupMappingEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(PURCHASE_ACCESS_GROUP_RELATION).build();
        public static final String TABLE_NAME = "PURCHASE_ACCESSGROUP_MAPPING";
        public static String ACCESSGROUP_ID = "accessgroup_id";
        public static String PURCHASE_ID = "region_id";

    }

    /**
     * Declares only a table name and two columns, with no content URI in this class.
     */
    public static class AccessGroupRegionIdMappingEntry implements BaseColumns{
        public static final String TABLE_NAME = "ACCESSGROUP_REGIONID_MAPPING";
        public static String ACCESSGROUP_ID = "accessgroup_id";
        public static String REGION_ID = "region_id";
    }

    /**
     * This class, AdditionalDataSourcesEntry, UrlEntry, GridEntry and RessortEntry each describe a
     * key/value table using the same uppercase KEY and VALUE column texts.
     */
    public static class RegionIdEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(REGION_IDS_PATH).build();
        public static final String TABLE_NAME = "REGION_IDS";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
    }

    /**
     * Each row pairs a server_adress value with a salt, in table SUPPORTED_SERVERS.
     */
    public static class SupportedServersEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(SUPPORTED_SERVERS_PATH).build();
        public static final String SERVER_ADRESS = "server_adress";
        public static final String SALT = "salt";
        public static final String TABLE_NAME = "SUPPORTED_SERVERS";
    }

    /**
     * Declares a URI and five column names but no TABLE_NAME.
     */
    public static class AdEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(AD_PATH).build();
        public static final String UNIT_ID = "unit_id";
        public static final String LAYOUT = "layout";
        public static final String TYPE = "type";
        public static final String TIME = "time";
        public static final String TOUCHES = "touches";
    }

    public static class UserEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(USER_PATH).build();
    }

    /**
     * PURCHASE_ID maps to column id, the same text as ACCESS_GROUP_ID in AccessGroupsEntry. Both
     * tables share the name, description, visible and deactivated column texts.
     */
    public static class PurchaseEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(PURCHASE_PATH).build();
        public static final String TABLE_NAME = "PURCHASES";
        public static final String NAME = "name";
        public static final String PURCHASE_ID = "id";
        public static final String DESCRIPTION = "description";
        public static final String VISIBLE = "visible";
        public static final String DURATION = "duration";
        public static final String DEACTIVATED = "deactivated";
    }

    /**
     * Uses the same column texts as PurchaseEntry except duration, under table ACCESS_GROUPS.
     */
    public static class AccessGroupsEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(ACCESS_GROUPS_PATH).build();
        public static final String TABLE_NAME = "ACCESS_GROUPS";
        public static final String NAME = "name";
        public static final String ACCESS_GROUP_ID = "id";
        public static final String DESCRIPTION = "description";
        public static final String VISIBLE = "visible";
        public static final String DEACTIVATED = "deactivated";
    }

    public static class AdditionalDataSourcesEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(ADDITIONAL_DATASOURCE_PATH).build();
        public static final String TABLE_NAME = "ADDITIONAL_DATASOURCES";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";

    }
    public static class UrlEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(URL_PATH).build();
        public static final String TABLE_NAME = "URLS";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";

    }
    public static class GridEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(GRID_PATH).build();
        public static final String TABLE_NAME = "GRID";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";

    }
    /**
     * Beyond the KEY/VALUE pair, RESSORTS_ACTIVE adds a third column, default_active.
     */
    public static class RessortEntry implements BaseColumns{
        public static Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(RESSORTS_PATH).build();
        public static final String TABLE_NAME = "RESSORTS";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
        public static final String RESSORTS_ACTIVE = "default_active";
    }
    /**
     * Its key and value column texts are lowercase, unlike the uppercase KEY and VALUE of the
     * other key/value entries, so exact string comparisons must use these constants.
     */
    public static class NewsTickerTargetUrlsEntry implements BaseColumns{
        public static final Uri CONTENT_URI = CONFIG_URI.buildUpon().appendPath(NEWSTICKER_TARGET_PATH).build();
        public static final String TABLE_NAME = "newsticker_urls";
        public static final String KEY = "key";
        public static final String VALUE = "value";

    }

}
