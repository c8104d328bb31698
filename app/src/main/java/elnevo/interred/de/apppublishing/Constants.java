package elnevo.interred.de.apppublishing;

/**
 * Names the server's JSON uses: the source types of navigation items (compared with
 * MainNavigationItem.getSourceType()) and the list layouts.
 */
public class Constants {

    public static final String[] NAVIGATION_ITEM_TYPES = {
            "webview",
            "configuration",
            "premium",
            "feedback",
            "rating",
            "external",
            "scanner",
            "grid",
            "app",
            "topics",
            "ressorts",
            "unused_11",
            "unused_12",
            "unused_13",
            "unused_14",
            "newsticker",
            "epaper_kiosk_archive",
            "epaper_kiosk_current_day",
            "epaper_downloads_segmented"
    };

    public static final String[] listTypes = {
            "teaser_big",
            "teaser_small",
            "teaser_list",
            "article",
            "gallery"
    };
}
