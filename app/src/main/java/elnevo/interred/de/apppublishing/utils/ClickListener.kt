package elnevo.interred.de.apppublishing.utils

import elnevo.interred.de.apppublishing.adapter.MainNavigationItem

/** What the drawer reports to MainContentActivity. */
interface ClickListener {
    fun onClick(mainNavigationItem: MainNavigationItem)
    fun onSearch(query: String)
    fun closeKeyboard()
}
