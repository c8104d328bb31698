package elnevo.interred.de.apppublishing.utils;

import java.util.Collection;
import java.util.Set;

/** Decides whether the user may open a navigation item. */
public class PermissionManager {

    /** True when the item names no access groups or shares one with the user. */
    public static boolean isUserEntitled(Set<String> userGroups, Collection<String> itemGroups) {
        if (itemGroups == null || itemGroups.isEmpty()) {
            return true;
        }
        for (String group : itemGroups) {
            if (userGroups.contains(group)) {
                return true;
            }
        }
        return false;
    }
}
