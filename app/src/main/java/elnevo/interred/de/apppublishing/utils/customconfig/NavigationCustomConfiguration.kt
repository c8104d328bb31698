/*
 * Holds fixed feature switches and the hard-coded main navigation menu, built in display order as
 * three groups of items.
 */
package elnevo.interred.de.apppublishing.utils.customconfig

import elnevo.interred.de.apppublishing.adapter.MainNavigationItem

object NavigationCustomConfiguration {

    const val firebaseAnalyticsEnabled = true
    const val shouldShowInAppBrowserFromGrid = true
    const val shouldShowGridAsSearchResultFragment = false
    const val shouldShowDividerInbetweenNavigationItemsInMenu = false
    const val shouldShowToolbarLogo = false

    fun getMainNavigationCustomConfig(): ArrayList<MainNavigationItem> {
        var tempMenu = ArrayList<MainNavigationItem>()
        // 1st group
        tempMenu.add(MainNavigationItem("", 11, "!", 0, ""))
        val showCurrentIssueItem = MainNavigationItem("Verfügbare Ausgaben", 12, "", 0, "")
        // Only this item gets the "region_picker" source type. The other items keep whatever the
        // constructor sets.
        showCurrentIssueItem.setSourceType("region_picker")
        tempMenu.add(showCurrentIssueItem)

        // 2nd group
        tempMenu.add(MainNavigationItem("Einstellungen", 13, "", 0, ""))
        tempMenu.add(MainNavigationItem("Abmelden", 14, "", 0, ""))

        // 3rd group
        tempMenu.add(MainNavigationItem("", 33, "", 0, ""))
        // A new list is built on every call, so callers can change it without affecting later
        // calls.
        return tempMenu

    }
}
