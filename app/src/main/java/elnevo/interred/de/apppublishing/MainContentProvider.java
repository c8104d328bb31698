/*
 * Exposes the app's configuration, cached content, images, SVGs, PDFs and offline documents,
 * stored in a shared SQLite database, as a ContentProvider keyed by URI. onCreate runs one-time
 * preference and database migrations, builds the UriMatcher and opens one writable connection that
 * the table branches share. query, insert, bulkInsert, delete and update each match the URI to an
 * integer code and switch to a table-specific branch; many inserts replace on conflict and fall
 * back to updating the row by its key when an SQLException is thrown. The CONFIG URI is served
 * from default SharedPreferences rather than a table, and OLD_PDF from a separate CacheDBReader
 * database. Reads, writes, bulk writes and updates are timed with Firebase Performance traces, and
 * single inserts notify observers of the URI they return.
 */
package elnevo.interred.de.apppublishing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.CacheDBReader;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract;
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract;
import elnevo.interred.de.apppublishing.utils.contracts.LM3Contract;

import appublishingnewsv2.interred.de.datalibrary.contracts.SvgContract;
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The framework calls onCreate before the other provider methods, so mMatcher, mDbHelper and db
 * are set before any switch reads them.
 */
public class MainContentProvider extends ContentProvider {

    public final static String TAG = "MainContentProvider";

    /**
     * Match codes returned by mMatcher; the switches only compare them for equality, so each value
     * just has to differ from the others and from UriMatcher.NO_MATCH (-1). Their numeric order
     * has no effect, as URLS = 200 declared last shows.
     */
    private static final int CONFIG = 100;
    private static final int ADDITIONAL_DATASOURCES = 300;
    private static final int PURCHASES = 400;
    private static final int SUPPORTED_SERVERS = 500;
    private static final int REGION_IDS = 600;
    private static final int ACCESS_GROUP_REGION_ID_MAPPING = 700;
    private static final int PURCHASE_ACCESS_GROUP_MAPPING = 800;
    private static final int ACCESS_GROUPS = 900;
    private static final int PURCHASE_BY_PURCHASE_ID = 1000;
    private static final int ACCESS_GROUP_BY_STRING_ID = 1100;
    private static final int MEDIA_ITEMS = 1200;
    private static final int KILLSCREEN = 1300;
    private static final int JSON_CONTENT = 1400;
    private static final int PDF_FILE_PATH = 1500;
    private static final int IMAGES = 1600;
    private static final int GDPR = 1700;
    private static final int OLD_PDF = 1800;
    private static final int GRID = 1900;
    private static final int RESSORTS = 2000;
    private static final int SVGS = 2100;
    private static final int NEWSTICKER = 2200;
    private static final int OFFLINE_DOCUMENT_CACHE = 2300;
    private static final int SEARCH = 2400;
    private static final int LM3_CONTENT = 2500;
    private static final int URLS = 200;

    /**
     * Open helper of the DatabaseStandard singleton; two insert paths use it to reopen db when
     * they find the connection closed.
     */
    private SupportSQLiteOpenHelper mDbHelper;
    /**
     * Single writable connection opened in onCreate and used by every table branch and by the
     * lookup helpers below.
     */
    private SupportSQLiteDatabase db = null;

    private UriMatcher mMatcher;

    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            // Migration state lives in its own preferences file, db_prefs, separate from the
            // default preferences where CHECKSUM is kept.
            SharedPreferences preferences = getContext().getSharedPreferences("db_prefs", 0);
            // A missing saved version counts as 14, so a first run takes both migration branches:
            // 14 <= 19 and 14 < 31.
            int savedVersion = preferences.getInt("saved_db_version", 14);
            if (savedVersion <= 19) {
                // Overwrites the default-preferences CHECKSUM with the fixed value "a", which a
                // CONFIG query then returns until update writes a new one.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("CHECKSUM", "a").apply();
            }
            if (savedVersion < 31) {
                // This local variable shadows the db field; it refers to the DatabaseStandard
                // instance, not to the SupportSQLiteDatabase connection.
                DatabaseStandard db = DatabaseStandard.Companion.getInstance(getContext());
                if (db != null) {
                    db.daoOfflineCacheTable().initialiseDatabase();
                    // The version is stored as 31 only after initialiseDatabase has run, so with a
                    // null instance the step is tried again on the next start; once 31 is saved,
                    // both branches are skipped.
                    preferences.edit().putInt("saved_db_version", 31).apply();
                }
            }
        }
        mMatcher = buildUriMatcher();
        mDbHelper = DatabaseStandard.Companion.getInstance(getContext()).getOpenHelper();
        // The null check keeps a single connection per provider instance; the first onCreate opens
        // it.
        if (this.db == null) {
            this.db = mDbHelper.getWritableDatabase();
        }
        return true;
    }

    /**
     * Maps authority plus path patterns to match codes; "*" matches exactly one path segment of
     * any text, so each pattern fixes the number of segments. Example:
     * config/access_groups/premium matches ACCESS_GROUP_BY_STRING_ID, while
     * config/access_groups/premium/region_ids/north has five segments and matches
     * ACCESS_GROUP_REGION_ID_MAPPING.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher retVal = new UriMatcher(UriMatcher.NO_MATCH);

        // The LM3 and SVG entries take authority and path from their contracts; all other entries
        // use the one fixed authority string.
        retVal.addURI(LM3Contract.INSTANCE.getAUTHORITY(), LM3Contract.INSTANCE.getCONTENT_PATH(), LM3_CONTENT);

        retVal.addURI("de.test.swp", "config", CONFIG);
        retVal.addURI("de.test.swp", "config/url", URLS);
        retVal.addURI("de.test.swp", "config/additional_datasources", ADDITIONAL_DATASOURCES);
        retVal.addURI("de.test.swp", "config/purchases", PURCHASES);
        retVal.addURI("de.test.swp", "config/supported_servers", SUPPORTED_SERVERS);
        retVal.addURI("de.test.swp", "config/region_ids", REGION_IDS);
        // The two wildcard segments carry the access group id and the region key that insert turns
        // into local _id values.
        retVal.addURI("de.test.swp", "config/access_groups/*/region_ids/*", ACCESS_GROUP_REGION_ID_MAPPING);
        retVal.addURI("de.test.swp", "config/purchase_access_group_relation", PURCHASE_ACCESS_GROUP_MAPPING);
        retVal.addURI("de.test.swp", "config/access_groups", ACCESS_GROUPS);
        retVal.addURI("de.test.swp", "config/access_groups/*", ACCESS_GROUP_BY_STRING_ID);
        retVal.addURI("de.test.swp", "config/purchases/*", PURCHASE_BY_PURCHASE_ID);
        retVal.addURI("de.test.swp", "config/media_icons", MEDIA_ITEMS);
        retVal.addURI("de.test.swp", "config/kill_screen", KILLSCREEN);
        retVal.addURI("de.test.swp", "config/gdpr", GDPR);
        retVal.addURI("de.test.swp", "config/old_pdf", OLD_PDF);
        retVal.addURI("de.test.swp", "config/grid", GRID);
        retVal.addURI("de.test.swp", "config/ressorts", RESSORTS);
        retVal.addURI("de.test.swp", "config/newsticker", NEWSTICKER);
        retVal.addURI("de.test.swp", "config/search", SEARCH);
        retVal.addURI("de.test.swp", "image", IMAGES);
        retVal.addURI(SvgContract.INSTANCE.getAUTHORITY(), SvgContract.INSTANCE.getCONTENT_PATH(), SVGS);
        retVal.addURI("de.test.swp", "navigation", JSON_CONTENT);

        retVal.addURI("de.test.swp", "pdf", PDF_FILE_PATH);

        retVal.addURI("de.test.swp", "config/offline_document_cache", OFFLINE_DOCUMENT_CACHE);

        return retVal;
    }

    /**
     * Returns null for every URI, so no MIME type is reported.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Delegates to the six-argument overload with no cancellation signal, so both entry points run
     * the same switch.
     */
    @org.jetbrains.annotations.Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }
    /**
     * Selects the table from the match code and returns the cursor as the database gives it; for
     * most codes the caller's projection, selection and arguments go straight into a
     * SupportSQLiteQueryBuilder query. Codes without a case here, such as LM3_CONTENT and
     * ACCESS_GROUP_REGION_ID_MAPPING, and unmatched URIs throw IllegalArgumentException.
     */
    @Override
    public Cursor query(@NonNull Uri uri, @org.jetbrains.annotations.Nullable String[] projection, @org.jetbrains.annotations.Nullable String selection, @org.jetbrains.annotations.Nullable String[] selectionArgs, @org.jetbrains.annotations.Nullable String sortOrder, @org.jetbrains.annotations.Nullable CancellationSignal cancellationSignal) {
        // The DATABASE_READING trace wraps the switch and is stopped just before the cursor is
        // returned.
        Trace databaseTrace = FirebasePerformance.startTrace("DATABASE_READING");

        Cursor retVal = null;
        switch (mMatcher.match(uri)) {
            // The checksum is kept in default SharedPreferences, not in a table. The cursor always
            // has the single column CHECKSUM and holds one row when a value is stored, zero rows
            // otherwise.
            case CONFIG: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String checksum = prefs.getString("CHECKSUM", null);
                MatrixCursor cursor = new MatrixCursor(new String[]{"CHECKSUM"});
                if (checksum != null) {
                    cursor.addRow(new String[]{checksum});
                }

                retVal = cursor;

                break;
            }
            case URLS: {
                // Columns are fixed to KEY and VALUE; the caller's projection is not used for this
                // table.
                String[] URL_COLUMNS = {
                        "KEY",
                        "VALUE",
                };
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("URLS")
                        .columns(URL_COLUMNS)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            // Like most table cases below, projection, selection and arguments pass through
            // unchanged; a null projection makes the builder select all columns.
            case ADDITIONAL_DATASOURCES: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("ADDITIONAL_DATASOURCES")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case PURCHASES: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("PURCHASES")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case SUPPORTED_SERVERS: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("SUPPORTED_SERVERS")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case REGION_IDS: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("REGION_IDS")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case PURCHASE_ACCESS_GROUP_MAPPING: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("PURCHASE_ACCESSGROUP_MAPPING")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case ACCESS_GROUPS: {
                // Fixed column list for access groups; only the selection comes from the caller.
                String[] ACCESS_GROUP_COLUMNS = {
                        "_id",
                        "id",
                        "name",
                        "description",
                        "deactivated",
                        "visible",
                };
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("ACCESS_GROUPS")
                        .columns(ACCESS_GROUP_COLUMNS)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case PURCHASE_BY_PURCHASE_ID: {
                // Takes the path segment right after "purchases" as the id. For
                // config/purchases/abc the segments are [config, purchases, abc]; indexOf gives 1,
                // so "abc" is bound to id = ? and only _id is returned, while the caller's
                // projection and selection are not used.
                String[] idSelectionArgs = new String[]{uri.getPathSegments().get(uri.getPathSegments().indexOf("purchases") + 1)};
                SupportSQLiteQuery query  = SupportSQLiteQueryBuilder.builder("PURCHASES")
                        .columns(new String[]{"_id"})
                        .selection("id = ?", idSelectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case ACCESS_GROUP_BY_STRING_ID: {
                // The segment after access_groups is treated as a group name and resolved by
                // getAccessGroupByName; an unknown name throws IllegalArgumentException instead of
                // yielding an empty cursor.
                String accessGroupStringId = uri.getPathSegments().get(uri.getPathSegments().indexOf("access_groups") + 1);
                MatrixCursor mxCursor = new MatrixCursor(new String[]{"_id"});
                mxCursor.addRow(new String[]{getAccessGroupByName(accessGroupStringId)});
                retVal = mxCursor;
                break;
            }
            case MEDIA_ITEMS: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("media_icons")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case KILLSCREEN: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("kill_screen")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case JSON_CONTENT: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(ContentContract.ContentData.TABLE_NAME)
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case PDF_FILE_PATH: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("pdf_data")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case IMAGES: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(ImageContract.ImageEntry.TABLE_NAME)
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case SVGS: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(SvgContract.SvgEntry.Companion.getTABLE_NAME())
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case GDPR: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("gdpr_info")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case OLD_PDF: {
                // Reads every row of pdf_file_cache from the separate CacheDBReader database, not
                // from db; projection and selection are not applied. On SQLException retVal stays
                // null, so the caller receives a null cursor.
                CacheDBReader oldPdfCache = new CacheDBReader(getContext());
                try {
                    retVal = oldPdfCache.getReadableDatabase().query("pdf_file_cache", null, null, null, null, null, null);
                } catch (SQLException s) {

                }

                break;
            }
            case GRID: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("GRID")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case RESSORTS: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("RESSORTS")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case NEWSTICKER: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("newsticker_urls")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case OFFLINE_DOCUMENT_CACHE: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(ConfigContract.OfflineDocumentCache.TABLE_NAME)
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            case SEARCH: {
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("search")
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                retVal = db.query(query);
                break;
            }
            default:
                throw new IllegalArgumentException("Uri not implemented!");
        }

        databaseTrace.stop();
        return retVal;
    }

    /**
     * Writes one row and returns a URI for it: most branches append the new row id, while the
     * update fallbacks return the input URI unchanged. A null result means nothing was written,
     * and then no change notification is sent.
     */
    @org.jetbrains.annotations.Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @org.jetbrains.annotations.Nullable ContentValues values) {
        Trace databaseTrace = FirebasePerformance.startTrace("DATABASE_WRITING");

        Uri retVal = null;
        switch (mMatcher.match(uri)) {
            case CONFIG: {
                // CONFIG has no table; the write goes through update, which stores CHECKSUM in
                // preferences and returns 1 for non-null values or 0 for null ones.
                if (update(uri, values, null, null) > 0) {
                    retVal = uri;
                }
                break;
            }
            case URLS: {
                try {
                    // With CONFLICT_REPLACE a row with a clashing key is replaced; if an
                    // SQLException is thrown anyway, the catch branch updates VALUE for the row
                    // whose KEY is given in values.
                    long _id = db.insert("URLS", SQLiteDatabase.CONFLICT_REPLACE, values);
                    // _id + "" turns the row id into a path segment, so row 7 gives config/url/7.
                    retVal = uri.buildUpon().appendPath(_id + "").build();
                } catch (SQLException e) {
                    if (values != null) {
                        Set<String> keys = values.keySet();
                        String value = null;
                        if (keys.size() > 0) {
                            // the value entry may come before or after the "KEY" entry
                            Iterator<String> itr = keys.iterator();
                            // The loop remembers the last non-KEY entry seen; on reaching KEY it
                            // uses that value or, if none came first, takes the entry right after
                            // KEY. Example: iteration order VALUE, KEY sets value from VALUE and
                            // then updates; order KEY, VALUE reads the value from the following
                            // entry.
                            while (itr.hasNext()) {
                                String key = itr.next();
                                if (key.equals("KEY")) {
                                    if (value == null && itr.hasNext()) {
                                        value = values.getAsString(itr.next());
                                    }
                                    String keyValue = values.getAsString(key);
                                    // A null or empty KEY gives no row to target, so nothing is
                                    // updated and retVal stays null.
                                    if (keyValue != null && !keyValue.equals("")) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("VALUE", value);
                                        String[] update_args = {values.getAsString(key)};
                                        if (db.update("URLS", SQLiteDatabase.CONFLICT_REPLACE, contentValues, "KEY = ?", update_args) > 0) {
                                            retVal = uri;
                                        }
                                    }
                                    // Stops at the KEY entry so later entries cannot overwrite the
                                    // remembered value.
                                    break;
                                }
                                // Reached only for entries before KEY; each one replaces the
                                // remembered value, so with several such entries the last one
                                // wins.
                                value = values.getAsString(key);
                            }
                        }
                    }
                }
                break;
            }
            case ADDITIONAL_DATASOURCES: {
                try {
                    long _id = db.insert("ADDITIONAL_DATASOURCES", SQLiteDatabase.CONFLICT_REPLACE, values);
                    retVal = uri.buildUpon().appendPath(_id + "").build();
                } catch (SQLException e) {
                    if (values != null) {
                        // The fallback goes through this class's update method, whose
                        // ADDITIONAL_DATASOURCES case writes all supplied columns to the row whose
                        // KEY matches.
                        int update = update(uri, values, "KEY = ?", new String[]{values.getAsString("KEY")});
                        if (update > 0) {
                            retVal = uri;
                        }
                    }
                }
                break;
            }
            case PURCHASES: {
                try {
                    long _id = db.insert("PURCHASES", SQLiteDatabase.CONFLICT_REPLACE, values);
                    retVal = uri.buildUpon().appendPath(_id + "").build();
                } catch (SQLException e) {
                    if (values != null) {
                        int update = update(uri, values, "id = ?", new String[]{values.getAsString("id")});
                        if (update > 0) {
                            retVal = uri;
                        }
                    }
                }
                break;
            }
            case SUPPORTED_SERVERS: {
                try {
                    long _id = db.insert("SUPPORTED_SERVERS", SQLiteDatabase.CONFLICT_REPLACE, values);
                    retVal = uri.buildUpon().appendPath(_id + "").build();
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create Supported Servers entry.");
                }
                break;
            }
            case REGION_IDS: {
                try {
                    long _id = db.insert("REGION_IDS", SQLiteDatabase.CONFLICT_REPLACE, values);
                    retVal = uri.buildUpon().appendPath(_id + "").build();
                } catch (SQLException e) {

                }
                break;
            }
            case ACCESS_GROUP_REGION_ID_MAPPING: {
                // The path has the form config/access_groups/{groupId}/region_ids/{regionKey};
                // both segments are turned into local _id values before the mapping row is
                // written.
                List<String> pathSegments = uri.getPathSegments();
                // getAccessGroupById searches the id column; an unknown id yields an empty string,
                // which is stored as it is.
                String accessGroupId = getAccessGroupById(
                        pathSegments.get(pathSegments.indexOf("access_groups") + 1)
                );
                // The region lookup matches REGION_IDS.KEY; an unknown key likewise yields an
                // empty string.
                String regionId = getRegionIdByKey(
                        pathSegments.get(pathSegments.indexOf("region_ids") + 1)
                );

                ContentValues cv = new ContentValues();
                cv.put(ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID, accessGroupId);
                cv.put(ConfigContract.AccessGroupRegionIdMappingEntry.REGION_ID, regionId);

                // The shared connection is reopened through mDbHelper when it is found closed, so
                // the insert runs on an open database.
                if (!db.isOpen()) {
                    db = mDbHelper.getWritableDatabase();
                }

                // -1 marks failure, so a caught SQLException leaves retVal null and no
                // notification is sent.
                long _id = -1L;
                try {
                    _id = db.insert("ACCESSGROUP_REGIONID_MAPPING", SQLiteDatabase.CONFLICT_REPLACE, cv);
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create DB row for AccessGroupRegionIdMapping");
                }

                if (_id > -1L) {
                    retVal = uri;
                }
                break;
            }
            case PURCHASE_ACCESS_GROUP_MAPPING: {
                try {
                    long _id = db.insert("PURCHASE_ACCESSGROUP_MAPPING", SQLiteDatabase.CONFLICT_REPLACE, values);
                    retVal = uri.buildUpon().appendPath(_id + "").build();
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create PurchaseAccessGroupMapping");
                }
                break;
            }
            case ACCESS_GROUPS: {
                try {

                    long _id = db.insert("ACCESS_GROUPS", SQLiteDatabase.CONFLICT_REPLACE, values);
                    // Only a positive row id produces a result URI here.
                    if (_id > 0L) {
                        retVal = uri.buildUpon().appendPath(_id + "").build();
                    }
                } catch (SQLException e) {
                    if (values != null) {
                        // The fallback takes the group's id out of values and uses it only in the
                        // WHERE clause; remove changes the caller's ContentValues object, so id is
                        // absent from it after this call.
                        String[] selectionArgs = {values.getAsString("id")};
                        values.remove("id");
                        int update = db.update("ACCESS_GROUPS", SQLiteDatabase.CONFLICT_REPLACE, values, "id = ?", selectionArgs);
                        if (update > 0) {
                            retVal = uri;
                        }
                    }
                }
                break;
            }
            case JSON_CONTENT: {
                try {
                    long _ID = db.insert(ContentContract.ContentData.TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, values);
                    retVal = uri.buildUpon().appendEncodedPath(_ID + "").build();
                } catch (SQLException e) {
                    if (values != null) {
                        // Copying before removing REQUEST_URL leaves the caller's object intact;
                        // REQUEST_URL then serves as the row key in the WHERE clause instead of
                        // being written.
                        ContentValues valueWithoutUrl = new ContentValues(values);
                        valueWithoutUrl.remove(ContentContract.ContentData.REQUEST_URL);
                        String update_where = ContentContract.ContentData.REQUEST_URL + " = ?";
                        String[] update_args = {values.getAsString(ContentContract.ContentData.REQUEST_URL)};
                        int update = db.update(ContentContract.ContentData.TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, valueWithoutUrl, update_where, update_args);
                        if (update > 0) {
                            retVal = uri;
                        }
                    }
                }
                break;
            }
            case PDF_FILE_PATH: {
                long _ID = db.insert("pdf_data", SQLiteDatabase.CONFLICT_REPLACE, values);
                if (_ID >= 0) {
                    retVal = uri.buildUpon().appendEncodedPath(_ID + "").build();
                }
                break;
            }
            case IMAGES: {
                // Image rows are replaced on conflict; a negative id leaves retVal null.
                long _ID = db.insert(ImageContract.ImageEntry.TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, values);
                if (_ID >= 0) {
                    retVal = uri.buildUpon().appendEncodedPath(_ID + "").build();
                }
                break;
            }
            case GDPR: {
                try {
                    long _ID = db.insert("gdpr_info", SQLiteDatabase.CONFLICT_REPLACE, values);
                    if (_ID >= 0) {
                        retVal = uri.buildUpon().appendEncodedPath(_ID + "").build();
                    }
                } catch (SQLException s) {
                    s.printStackTrace();
                }
                break;
            }
            case GRID: {
                long _ID = db.insert("GRID", SQLiteDatabase.CONFLICT_REPLACE, values);
                retVal = uri.buildUpon().appendPath(_ID + "").build();
                break;
            }
            case SVGS: {
                // SVG rows without a timestamp get the current time in milliseconds, and put
                // modifies the caller's values; a timestamp supplied by the caller is kept.
                if (values != null && !values.containsKey(SvgContract.SvgEntry.Companion.getTIMESTAMP())) {
                    values.put(SvgContract.SvgEntry.Companion.getTIMESTAMP(), new Date().getTime());
                }
                long _ID = db.insert(SvgContract.SvgEntry.Companion.getTABLE_NAME(), SQLiteDatabase.CONFLICT_REPLACE, values);
                if (_ID >= 0) {
                    retVal = uri.buildUpon().appendEncodedPath(_ID + "").build();
                }
                break;
            }
            case NEWSTICKER: {
                try {
                    long _ID = db.insert("newsticker_urls", SQLiteDatabase.CONFLICT_REPLACE, values);
                    if (_ID > 0) {
                        retVal = uri.buildUpon().appendEncodedPath(_ID + "").build();
                    }
                } catch (SQLException s) {
                    s.printStackTrace();
                }
                break;
            }
            case OFFLINE_DOCUMENT_CACHE: {
                long id = db.insert(ConfigContract.OfflineDocumentCache.TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE, values);
                if (id > 0) {
                    retVal = uri.buildUpon().appendEncodedPath(id + "").build();
                }
                break;
            }
            case SEARCH: {
                long _Id = db.insert("search", SQLiteDatabase.CONFLICT_REPLACE, values);
                retVal = uri.buildUpon().appendPath(_Id + "").build();
                break;
            }
            default:
                throw new IllegalArgumentException("Not implemented!");
        }

        databaseTrace.stop();
        // Observers of the result URI are told about the change; nothing is sent when no row was
        // written or no Context is available.
        if (getContext() != null && retVal != null) {
            getContext().getContentResolver().notifyChange(retVal, null);
        }
        return retVal;
    }

    /**
     * Writes an array of rows in one call and returns how many were inserted or updated. URLS,
     * ADDITIONAL_DATASOURCES, PURCHASES, PURCHASE_ACCESS_GROUP_MAPPING and RESSORTS catch
     * SQLException per row, so one failing entry does not stop the rest. Codes without a case fall
     * back to ContentProvider's default, which calls insert once per entry.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] values) {
        Trace databaseTrace = FirebasePerformance.startTrace("DATABASE_BULK_WRITING");

        int countRows = 0;
        switch (mMatcher.match(uri)) {
            case URLS: {
                // each entry holds a single key/value pair
                for (ContentValues value : values) {
                    try {
                        ContentValues currentValue = new ContentValues();
                        // The pair's own key becomes the KEY column and its value the VALUE
                        // column, so {feed_url=x} is stored as KEY feed_url, VALUE x. Only the
                        // first key of an entry is used, and entries must not be empty, since
                        // iterator().next() then throws NoSuchElementException.
                        String key = value.keySet().iterator().next();
                        String val = value.getAsString(key);
                        currentValue.put("KEY", key);
                        currentValue.put("VALUE", val);
                        if (db.insert("URLS", SQLiteDatabase.CONFLICT_REPLACE, currentValue) > -1L) {
                            countRows++;
                        }
                    } catch (SQLException s) {
                        // The fallback updates VALUE for the existing row with the same KEY and
                        // counts it only when a row changed.
                        Set<String> keys = value.keySet();
                        String key = keys.iterator().next();
                        int keyCount = keys.size();
                        if (keyCount > 0) {
                            String update_where = "KEY = ?";
                            String[] update_args = {key};
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("VALUE", value.getAsString(key));
                            int update = db.update("URLS", SQLiteDatabase.CONFLICT_REPLACE, contentValues, update_where, update_args);
                            if (update > 0) {
                                countRows++;
                            }
                        }
                    }
                }
                break;
            }
            case ADDITIONAL_DATASOURCES: {
                for (ContentValues value : values) {
                    try {
                        if (db.insert("ADDITIONAL_DATASOURCES", SQLiteDatabase.CONFLICT_REPLACE, value) > -1L) {
                            countRows++;
                        }
                    } catch (SQLException s) {
                        // KEY is removed from the copy and used only to select the row to update,
                        // so the remaining columns are rewritten.
                        String key = value.getAsString("KEY");
                        ContentValues contentValues = new ContentValues(value);
                        contentValues.remove("KEY");
                        String update_where = "KEY = ?";
                        String[] update_args = new String[]{key};
                        int update = db.update("ADDITIONAL_DATASOURCES", SQLiteDatabase.CONFLICT_REPLACE, contentValues, update_where, update_args);
                        if (update > 0) {
                            countRows++;
                        }
                    }
                }
                break;
            }
            case PURCHASES: {
                for (ContentValues value : values) {
                    try {
                        // A failed insert skips the counter through continue; a successful insert
                        // and a successful fallback update both reach countRows++ below.
                        if (db.insert("PURCHASES", SQLiteDatabase.CONFLICT_REPLACE, value) <= -1L) {
                            continue;
                        }
                    } catch (SQLException s) {
                        ContentValues cValues = new ContentValues(value);
                        String key = cValues.getAsString("id");
                        // id moves from the SET values into the WHERE clause, on a copy, so the
                        // caller's entry is untouched.
                        cValues.remove("id");
                        String update_where = "id = ?";
                        String[] update_args = new String[]{key};
                        int update = db.update("PURCHASES", SQLiteDatabase.CONFLICT_REPLACE, cValues, update_where, update_args);
                        if (update <= 0) {
                            continue;
                        }
                    }
                    countRows++;
                }
                break;
            }
            case PURCHASE_ACCESS_GROUP_MAPPING: {
                // The mapping table is emptied first, so after the call it holds only the supplied
                // rows that were inserted successfully.
                db.execSQL("DELETE FROM PURCHASE_ACCESSGROUP_MAPPING");
                for (ContentValues value : values) {
                    // Replace "real" access group id with _id
                    String realAccessGroupId = value.getAsString(ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID);
                    // Looked up by the group's id column, so an unknown id becomes an empty
                    // string; put overwrites the caller's entry in place.
                    String accessGroupId = getAccessGroupById(realAccessGroupId);
                    value.put(ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID, accessGroupId);
                    if (!db.isOpen()) {
                        db = mDbHelper.getWritableDatabase();
                    }
                    try {
                        if (db.insert("PURCHASE_ACCESSGROUP_MAPPING", SQLiteDatabase.CONFLICT_REPLACE, value) > -1L) {
                            countRows++;
                        }
                    } catch (SQLException s) {
                        Log.e(TAG, "Couldn't create PurchaseAccessGroupMapping");
                    }

                }
                break;
            }
            case MEDIA_ITEMS: {
                List<ContentValues> shouldBeInserted;
                String[] projection = {"_id", "name", "checksum", "type", "path"};
                Context context = getContext();
                // Starts from all incoming entries; each stored icon that matches one removes it
                // from this list, so only new icons remain for the insert loop.
                shouldBeInserted = new ArrayList<>(Arrays.asList(values));
                if (context != null) {
                    // Current rows are read through the ContentResolver with
                    // MediaEntry.CONTENT_URI, not through db directly.
                    Cursor actuallyInside = context.getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, projection, null, null, null);
                    if (actuallyInside != null) {
                        //if there's nothing in it, all good
                        if (actuallyInside.getCount() > 0) {
                            actuallyInside.moveToFirst();
                            do {
                                // this loop iterates over all items inside the media_icons table to check for deletion/updating
                                int ID = actuallyInside.getInt(actuallyInside.getColumnIndex("_id"));
                                String checksum = actuallyInside.getString(actuallyInside.getColumnIndex("checksum"));
                                String type = actuallyInside.getString(actuallyInside.getColumnIndex("type"));
                                String name = actuallyInside.getString(actuallyInside.getColumnIndex("name"));
                                String mediaPath = actuallyInside.getString(actuallyInside.getColumnIndex("path"));

                                int index = 0;
                                boolean existsAlready = false;
                                for (ContentValues value : shouldBeInserted) {
                                    // iterate over every item in the list of elements that should be inserted
                                    if (name.equals(value.getAsString("name")) && type.equals(value.getAsString("type"))) {
                                        // same name and type as the stored icon: check whether the icon changed
                                        if (!checksum.equals(value.getAsString("checksum"))) {
                                            // the icon changed: delete the stored file and reset its path
                                            if (mediaPath != null) {
                                                AppUtils.INSTANCE.deleteFile(mediaPath);
                                            }
                                            // The stored path is cleared so the row no longer
                                            // points at the deleted file; the row keeps its _id,
                                            // name and type.
                                            db.execSQL("UPDATE media_icons SET checksum = ?, path = NULL WHERE _id = ?", new Object[]{value.getAsString("checksum"), ID});
                                        }
                                        existsAlready = true;
                                        break;
                                    }
                                    // index tracks the position of the matched entry for the
                                    // removal below; it is used only when a match has ended the
                                    // loop.
                                    index++;
                                }

                                // Example: stored logo/png/c1 and banner/png/c2, incoming
                                // logo/png/c9 and icon/svg/c3. logo matches with a new checksum,
                                // so its file is deleted, its checksum becomes c9 and it leaves
                                // the list; banner has no match, so its file and row go;
                                // icon/svg/c3 is then inserted and countRows ends at 1, since
                                // updated rows are not counted.
                                if (existsAlready) {
                                    // the entry is already in the db, so it doesn't have to be inserted again
                                    shouldBeInserted.remove(index);
                                } else {
                                    // the entry is not in the new list: delete its file and its row
                                    if (mediaPath != null) {
                                        AppUtils.INSTANCE.deleteFile(mediaPath);
                                    }
                                    // ID is read from the table's integer _id column, so it enters
                                    // the statement as a number.
                                    db.execSQL("DELETE FROM media_icons WHERE _id = " + ID);
                                }
                            } while (actuallyInside.moveToNext());
                        }
                        actuallyInside.close();
                    }
                } else {
                    // Without a Context no comparison is made: the table is emptied and every
                    // incoming entry is inserted, and stored icon files are not deleted on this
                    // path.
                    db.execSQL("DELETE FROM media_icons");
                }

                for (ContentValues contentValues : shouldBeInserted) {
                    // ret stays -1 when the insert throws, so a failed row is logged and not
                    // counted.
                    long ret = -1;
                    try {
                        ret = db.insert("media_icons", SQLiteDatabase.CONFLICT_REPLACE, contentValues);
                    } catch (SQLException s) {
                        Log.w(TAG, s.getMessage());
                    }
                    if (ret > -1) {
                        countRows++;
                    }
                }
                break;
            }
            case KILLSCREEN: {
                // Kill screen rows, like ressorts below, are replaced as a whole set: delete all
                // rows, then insert the new ones.
                db.execSQL("DELETE FROM kill_screen");
                for (ContentValues contentValue : values) {
                    if (db.insert("kill_screen", SQLiteDatabase.CONFLICT_REPLACE, contentValue) > -1L) {
                        countRows++;
                    }
                }
                break;
            }
            case RESSORTS: {
                db.execSQL("DELETE FROM RESSORTS");
                for (ContentValues value : values) {
                    try {
                        if (db.insert("RESSORTS", SQLiteDatabase.CONFLICT_REPLACE, value) > -1L) {
                            countRows++;
                        }
                    } catch (SQLException s) {
                        Log.e(TAG, s.getLocalizedMessage());
                    }
                }
                break;
            }
            default: {
                // ContentProvider's default calls insert for each entry and returns the array
                // length.
                return super.bulkInsert(uri, values);
            }
        }
        databaseTrace.stop();
        return countRows;
    }

    /**
     * Resolves a region KEY to that row's _id as a string; returns an empty string when no row
     * matches and the first row's _id when several match.
     */
    private String getRegionIdByKey(String regionIdKey) {
        String[] projection = new String[]{"_id"};
        SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("REGION_IDS")
                .columns(projection)
                .selection("KEY = ?", new String[]{regionIdKey})
                .create();
        Cursor cursor = db.query(query);
        String regionId = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            regionId = cursor.getString(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return regionId;
    }

    /**
     * Resolves an access group by its name column; unlike the other lookups it throws
     * IllegalArgumentException when no row exists, closing the cursor first.
     */
    private String getAccessGroupByName(String name) {
        String[] projection = new String[]{"_id"};
        SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("ACCESS_GROUPS")
                .columns(projection)
                .selection("name = ?", new String[]{name})
                .create();
        Cursor cursor = db.query(query);
        String accessGroupId;
        if (cursor.getCount() == 0) {
            cursor.close();
            throw new IllegalArgumentException("No AccessGroup found");
        }
        cursor.moveToFirst();
        accessGroupId = cursor.getString(cursor.getColumnIndex("_id"));
        cursor.close();
        return accessGroupId;
    }

    /**
     * Maps an access group's own id value to the local _id, or to an empty string when the id is
     * unknown. The mapping insert and bulk insert use it to rewrite ids before storing them.
     */
    public String getAccessGroupById(String realAccessGroupId) {
        String accessGroupId = "";
        String[] projection = new String[]{"_id"};
        SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder("ACCESS_GROUPS")
                .columns(projection)
                .selection("id = ?", new String[]{realAccessGroupId})
                .create();
        Cursor cursor = db.query(query);
        //If there is an entry for this special id
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            accessGroupId = cursor.getString(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return accessGroupId;
    }

    /**
     * Removes rows for the handled codes and, for images, offline documents and the pdf table,
     * also files on disk; returns the number of rows deleted. Other codes throw
     * IllegalArgumentException.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int retVal = 0;
        switch (mMatcher.match(uri)) {
            case ACCESS_GROUP_BY_STRING_ID: {
                // The segment after access_groups is compared with the literal region_ids; only
                // then are rows removed from ACCESSGROUP_REGIONID_MAPPING using the caller's
                // selection, otherwise 0 is returned.
                String segment = uri.getPathSegments().get(uri.getPathSegments().indexOf("access_groups") + 1);
                if (segment != null && segment.equals("region_ids")) {
                    retVal = db.delete("ACCESSGROUP_REGIONID_MAPPING", selection, selectionArgs);
                }
                break;
            }
            case JSON_CONTENT: {
                retVal = db.delete(ContentContract.ContentData.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case PDF_FILE_PATH: {
                // For the pdf URI with no further segment the list is [pdf]; indexOf gives 0 and 0
                // + 1 < 1 is false, so the else branch runs.
                if (uri.getPathSegments().size() > 0 && uri.getPathSegments().indexOf("pdf") + 1 < uri.getPathSegments().size()) {
                    String directorLink = uri.getPathSegments().get(uri.getPathSegments().indexOf("pdf") + 1);
                    if (directorLink != null) {
                        retVal = db.delete("pdf_data", selection, selectionArgs);
                    }
                } else {
                    // Once rows are removed, the first selection argument is treated as a file
                    // path and that file is deleted if it exists; the row count is returned either
                    // way.
                    retVal = db.delete("pdf_data", selection, selectionArgs);
                    if (retVal > 0) {
                        if (selectionArgs != null && selectionArgs.length > 0) {
                            File pdfFile = new File(selectionArgs[0]);
                            if (pdfFile.exists()) {
                                if (pdfFile.delete()) {
                                    Log.i(TAG, "PDF removed.");
                                }
                            }
                        }
                    }
                }
                break;
            }
            case IMAGES: {
                // delete the local files of the matching images before removing their rows
                if (selectionArgs != null && selectionArgs.length > 0) {
                    String[] projection = {ImageContract.ImageEntry.IMAGE_LOCAL_PATH};
                    SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(ImageContract.ImageEntry.TABLE_NAME)
                            .columns(projection)
                            .selection(selection, selectionArgs)
                            .create();
                    // Uses the same selection as the row delete, so the files looked up are those
                    // of the rows about to be removed.
                    Cursor deletableFiles = db.query(query);
                    if (deletableFiles != null) {
                        //if cursor > 0, retrieve files and delete one after another
                        if (deletableFiles.moveToFirst()) {
                            do {
                                String fileName = deletableFiles.getString(deletableFiles.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH));
                                File image = new File(fileName);
                                if (image.exists()) {
                                    // A failed file delete is only logged and does not stop the
                                    // row deletion.
                                    if (!image.delete()) {
                                        Log.w(TAG, "Could not delete: " + image.getAbsolutePath());
                                    }
                                }
                            } while (deletableFiles.moveToNext());
                        }
                        deletableFiles.close();
                    }
                }
                retVal = db.delete(ImageContract.ImageEntry.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case OLD_PDF: {
                // Empties the whole pdf_file_cache table in the CacheDBReader database, ignoring
                // the selection; the helper is closed afterwards whether or not the delete threw.
                CacheDBReader oldPDFCache = new CacheDBReader(getContext());
                try {
                    retVal = oldPDFCache.getWritableDatabase().delete("pdf_file_cache", null, null);
                } catch (SQLException s) {
                    s.printStackTrace();
                }
                oldPDFCache.close();
                break;
            }
            case OFFLINE_DOCUMENT_CACHE: {
                //Delete all stored files first
                String[] projection = {ConfigContract.OfflineDocumentCache.LOCAL_PATH};
                SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(ConfigContract.OfflineDocumentCache.TABLE_NAME)
                        .columns(projection)
                        .selection(selection, selectionArgs)
                        .create();
                // Matching rows are read before the delete so their local files can be removed;
                // rows with a null path are skipped.
                Cursor cursor = db.query(query);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String pathOfFileToDelete = cursor.getString(cursor.getColumnIndex(ConfigContract.OfflineDocumentCache.LOCAL_PATH));
                            if (pathOfFileToDelete != null) {
                                File file = new File(pathOfFileToDelete);
                                if (file.exists()) {
                                    boolean success = file.delete();
                                    if (!success) {
                                        Log.e(TAG, "Could not delete file: " + file.getAbsolutePath());
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                // Rows are removed after their files, with the same selection and arguments as the
                // query above.
                retVal = db.delete(ConfigContract.OfflineDocumentCache.TABLE_NAME, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Not implemented yet!");
            }
        }
        return retVal;
    }

    /**
     * Table branches return the number of affected rows. retVal starts at 1, so CONFIG with values
     * returns 1 and the handled branches return 0 only for null values; LM3_CONTENT always returns
     * 1, even when its try block catches an exception.
     */
    @Override
    public int update(@NonNull Uri uri, @org.jetbrains.annotations.Nullable ContentValues values, @org.jetbrains.annotations.Nullable String selection, @org.jetbrains.annotations.Nullable String[] selectionArgs) {
        Trace databaseTrace = FirebasePerformance.startTrace("DATABASE_UPDATE");

        int retVal = 1;
        switch (mMatcher.match(uri)) {
            case CONFIG: {
                if (values != null) {
                    // Only the CHECKSUM key of values is written and other keys are ignored; a
                    // missing CHECKSUM passes null to putString.
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    prefs.putString("CHECKSUM", values.getAsString("CHECKSUM"));
                    prefs.apply();
                } else {
                    retVal = 0;
                }
                break;
            }
            case URLS: {
                if (values != null) {
                    retVal = db.update("URLS", SQLiteDatabase.CONFLICT_REPLACE, values, selection, selectionArgs);
                } else {
                    retVal = 0;
                }
                break;
            }
            case ADDITIONAL_DATASOURCES: {
                if (values != null) {
                    retVal = db.update("ADDITIONAL_DATASOURCES", SQLiteDatabase.CONFLICT_REPLACE, values, selection, selectionArgs);
                } else {
                    retVal = 0;
                }
                break;
            }
            case MEDIA_ITEMS: {
                if (values != null) {
                    retVal = db.update("media_icons", SQLiteDatabase.CONFLICT_REPLACE, values, selection, selectionArgs);
                } else {
                    retVal = 0;
                }
                break;
            }
            case LM3_CONTENT: {
                String urlAppEntryPoint;
                try {
                    // The entry point arrives URL-encoded and is decoded as UTF-8, so a%2Fb
                    // becomes a/b; if the charset were unsupported, an empty string would be
                    // stored.
                    urlAppEntryPoint = URLDecoder.decode(values.getAsString("url_app_entry_point"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    urlAppEntryPoint = "";
                }
                try {
                    ContentValues entryPoint = new ContentValues();
                    entryPoint.put("url_app_entry_point", urlAppEntryPoint);
                    // Updates every general_config row with the new entry point; when no row
                    // exists yet, update returns 0 and a row is inserted instead.
                    if (db.update("general_config", SQLiteDatabase.CONFLICT_REPLACE, entryPoint, null, null) == 0) {
                        db.insert("general_config", SQLiteDatabase.CONFLICT_REPLACE, entryPoint);
                    }

                    // The entry point is written before nukeMyDatabaseBesidesEntryPointURL runs;
                    // afterwards the app's shared preferences file is cleared with commit, which
                    // writes synchronously before update returns.
                    DatabaseStandard.Companion.nukeMyDatabaseBesidesEntryPointURL();
                    SharedPreferences preferences = getContext().getSharedPreferences(getContext().getString(R.string.shared_prefs_file_name), Context.MODE_PRIVATE);
                    preferences.edit().clear().commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Not implemented!");
            }
        }
        databaseTrace.stop();
        return retVal;
    }
}
