/*
 * Reads and writes the user's settings as key-value pairs in one private SharedPreferences file;
 * every accessor goes through prefs(), so all of them share that file. String values go through
 * setProperty and getProperty, where a null value removes the key. Objects are Java-serialized,
 * Base64-encoded and stored as strings by the same pair, then decoded the same way. Permissions
 * live in two stored string collections, the login's set and the user's selected list, which
 * getAllUserAccessGroups merges. Writes use apply(), so they reach the in-memory map at once and
 * the disk later.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import appublishingnewsv2.interred.de.datalibrary.data.RegionData;
import elnevo.interred.de.apppublishing.R;

/**
 * The user's settings and login state, kept in the preferences file named by
 * R.string.shared_prefs_file_name. Serializable values are stored Base64-encoded.
 */
public class UserConfigurationManager {

    /**
     * Keys of the two stored permission collections; each holds a serialized collection of
     * strings, read back through getStringCollection.
     */
    private static final String LOGIN_PERMISSIONS = "login_permissions";
    private static final String SELECTED_PERMISSIONS = "user_selected_permissions";

    private static SharedPreferences prefs(Context context) {
        // The file is looked up by name on each call; Android hands back the same
        // SharedPreferences object for the same name within a process, so every method here sees
        // the others' writes.
        return context.getSharedPreferences(context.getString(R.string.shared_prefs_file_name), Context.MODE_PRIVATE);
    }

    public static void setProperty(Context context, String key, String value) {
        // Null removes the key instead of storing it, so a later getProperty returns the caller's
        // default again; setPropertySerializable relies on this to clear a value.
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static String getProperty(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setPropertySerializable(Context context, String key, Serializable value) {
        if (value == null) {
            setProperty(context, key, null);
            return;
        }
        // The object is first written to a byte buffer, then stored as one Base64 string. NO_WRAP
        // keeps it on one line, and getPropertySerializable decodes with the same flag. On an
        // IOException the trace is printed and the old value stays in place.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            setProperty(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Serializable getPropertySerializable(Context context, String key) {
        String stored = getProperty(context, key, null);
        // A missing key gives null. So does any value that does not decode: bad Base64 raises
        // IllegalArgumentException, a broken stream IOException and an unknown class
        // ClassNotFoundException, and all three are caught below.
        if (stored == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    public static void setUserPermissions(Context context, Collection<String> permissions) {
        // The copy into an ArrayList makes the stored value a known serializable list whatever
        // collection the caller passed; null clears the key.
        setPropertySerializable(context, SELECTED_PERMISSIONS, permissions == null ? null : new ArrayList<>(permissions));
    }

    public static void addLoginPermission(Context context, String... permissions) {
        // Merges with the stored login permissions instead of replacing them, so repeated calls
        // accumulate and the HashSet drops duplicates: stored {a} plus (a, b) stores {a, b}.
        HashSet<String> all = new HashSet<>(getStringCollection(context, LOGIN_PERMISSIONS));
        all.addAll(Arrays.asList(permissions));
        setPropertySerializable(context, LOGIN_PERMISSIONS, all);
    }

    public static void removeLoginPermission(Context context) {
        // Clears the whole login set; the selected permissions are kept.
        setProperty(context, LOGIN_PERMISSIONS, null);
    }

    /** The access groups of the login together with the permissions the user selected or bought. */
    public static Set<String> getAllUserAccessGroups(Context context) {
        HashSet<String> all = new HashSet<>(getStringCollection(context, LOGIN_PERMISSIONS));
        all.addAll(getStringCollection(context, SELECTED_PERMISSIONS));
        return all;
    }

    private static Collection<String> getStringCollection(Context context, String key) {
        // Never returns null. A missing, undecodable or non-collection value gives an empty list,
        // and elements that are not Strings are skipped.
        ArrayList<String> strings = new ArrayList<>();
        Serializable stored = getPropertySerializable(context, key);
        if (stored instanceof Collection) {
            for (Object each : (Collection<?>) stored) {
                if (each instanceof String) {
                    strings.add((String) each);
                }
            }
        }
        return strings;
    }

    /** The name of the selected region, sent as x-edition. */
    public static String getTarget(Context context) {
        Serializable region = getPropertySerializable(context, "user_selected_region");
        // Empty string when no region is stored or when the stored object is not a RegionData.
        return region instanceof RegionData ? ((RegionData) region).getName() : "";
    }

    public static boolean getAutoDownloadActive(Context context) {
        // The flag is stored as text, so only the exact string "true" counts; a missing key reads
        // as "false".
        return "true".equals(getProperty(context, "epaper_auto_download", "false"));
    }

    public static boolean hasValidLogin(Context context) {
        // Unlike the string properties, this flag is stored as a real boolean under its own key.
        return prefs(context).getBoolean("valid_login", false);
    }

    public static void setValidLogin(Context context, boolean valid) {
        prefs(context).edit().putBoolean("valid_login", valid).apply();
    }

    public static void setUsername(Context context, String username) {
        setProperty(context, "username_set", username);
    }

    public static void setPasswordHash(Context context, String passwordHash) {
        setProperty(context, "password_hash", passwordHash);
    }
}
