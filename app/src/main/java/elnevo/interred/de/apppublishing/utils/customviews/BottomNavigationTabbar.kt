/*
 * Builds a bottom navigation bar from navigation data and keeps a parallel list of
 * MainNavigationItem, so a menu item's id, which is its position, maps back to its entry.
 * setupMenuItems must run first; the lookup, selection and badge methods all read navigationItems
 * and the menu that it fills. Icons arrive one at a time from the image cache and are combined per
 * tab into a drawable that switches between the checked and unchecked states.
 */
package elnevo.interred.de.apppublishing.utils.customviews

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.MenuItem
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import com.google.android.material.bottomnavigation.BottomNavigationView
import elnevo.interred.de.apppublishing.adapter.MainNavigationItem
import elnevo.interred.de.apppublishing.utils.ImageLoader

/**
 * The bottom tabbar: one menu item per active tabbar entry, its id the entry's index; a badge on the
 * downloads tab counts finished issue downloads.
 */
class BottomNavigationTabbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BottomNavigationView(context, attrs) {
    /**
     * Same order as the menu: element i belongs to the menu item whose id is i.
     */
    private val navigationItems = ArrayList<MainNavigationItem>()
    /**
     * For each tab index, slot 0 holds the normal icon and slot 1 the selected one, so whichever
     * icon arrives second can be combined with the first.
     */
    private val icons = HashMap<Int, Array<Drawable?>>()

    fun setupMenuItems(items: ArrayList<DataObjectRefactored>) {
        menu.clear()
        navigationItems.clear()
        // Entries beyond maxItemCount are dropped because the view accepts no more items than
        // that; with 7 entries and a limit of 5, only indices 0 to 4 get tabs.
        for ((index, item) in items.take(maxItemCount).withIndex()) {
            val navigationItem = MainNavigationItem.fromDataObject(item)
            navigationItems.add(navigationItem)
            menu.add(0, index, index, navigationItem.headerText)
        }
    }

    fun getNavigationItemByIndex(index: Int): MainNavigationItem? = navigationItems.getOrNull(index)

    fun getFirstMainNavigationItem(): MainNavigationItem? = navigationItems.firstOrNull()

    fun handleMenuItemClick(item: MenuItem): MainNavigationItem? {
        // Turning exclusive checking back on undoes deselectMenuItems, which switches it off so
        // that no item stays checked.
        menu.setGroupCheckable(0, true, true)
        item.isChecked = true
        return getNavigationItemByIndex(item.itemId)
    }

    fun selectMenuItem(index: Int) {
        // Indices past the end of the menu are ignored.
        if (index < menu.size()) handleMenuItemClick(menu.getItem(index))
    }

    fun deselectMenuItems() {
        // With exclusivity off, each item can be unchecked and the bar is left with none checked;
        // the next handleMenuItemClick restores exclusivity.
        menu.setGroupCheckable(0, true, false)
        for (i in 0 until menu.size()) menu.getItem(i).isChecked = false
    }

    /**
     * The downloads tab's id is its position in navigationItems. It is null when no entry has that
     * source type, and the badge methods then do nothing.
     */
    private fun downloadsTabId(): Int? =
            navigationItems.indexOfFirst { it.sourceType == "epaper_downloads_segmented" }.takeIf { it > -1 }

    fun incrementBadgeCount() {
        // Adds one to the badge number; when there is no badge yet, getOrCreateBadge creates one
        // at zero first.
        downloadsTabId()?.let { getOrCreateBadge(it).number = getOrCreateBadge(it).number + 1 }
    }

    fun resetBadgeCount() {
        downloadsTabId()?.let { removeBadge(it) }
    }

    /** Sets the cached icon key ("name" or "name_selected") on the tab at index. */
    fun setIconForMenuItem(index: Int, key: String, loaderIteration: Short) {
        // Returns without change until the bitmap is in the cache, or when the tab does not exist.
        val bitmap = ImageLoader.getCachedBitmap(key) ?: return
        if (index >= menu.size()) return
        val pair = icons.getOrPut(index) { arrayOfNulls(2) }
        pair[if (key.endsWith("_selected")) 1 else 0] = BitmapDrawable(resources, bitmap)
        // The state drawable is rebuilt from both slots on each call. The checked state goes in
        // first because a StateListDrawable uses the first matching state, and the empty state set
        // matches every state.
        val states = StateListDrawable()
        pair[1]?.let { states.addState(intArrayOf(android.R.attr.state_checked), it) }
        pair[0]?.let { states.addState(intArrayOf(), it) }
        menu.getItem(index).icon = states
    }
}
