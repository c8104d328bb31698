/*
 * Drives the navigation drawer's list. visibleItems rebuilds the rows on every call: an optional
 * search row, an optional weather row, the server items from setData, then the configured custom
 * items. Every adapter callback indexes into that fresh list. Each setter except
 * setInstalledModules changes one piece of state and then refreshes the whole list.
 */
package elnevo.interred.de.apppublishing.adapter

import android.graphics.Typeface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import appublishingnewsv2.interred.de.datalibrary.data.ResponseObject
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.ClickListener
import elnevo.interred.de.apppublishing.utils.ItemClickSupport
import elnevo.interred.de.apppublishing.utils.customconfig.NavigationCustomConfiguration

/**
 * The drawer: a search row, a weather row, the navigation items of the server and the app's own
 * items of NavigationCustomConfiguration. Untitled items (11, 33) open and close groups.
 */
class MainNavigationAdapter : RecyclerView.Adapter<MainNavigationAdapter.RowHolder>(), ItemClickSupport.OnItemClickListener {
    private var clickListener: ClickListener? = null
    private var weatherActive = true
    private var searchActive = true
    private var weatherText = ""
    private var installedModules: Set<String> = emptySet()
    private var data: ArrayList<MainNavigationItem> = ArrayList()
    private var selectedItem: MainNavigationItem? = null
    /**
     * The weather and search rows are fixed items that differ only in viewType, which is all that
     * binding and click handling test.
     */
    private val weatherRow = MainNavigationItem("", WEATHER, "", 0, "")
    private val searchRow = MainNavigationItem("", SEARCH, "", 0, "")

    class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The order sets the positions. With search and weather active and five server items, the
     * server items sit at 2 to 6 and custom items start at 7. Turning search off shifts every
     * later row up by one.
     */
    private fun visibleItems(): List<MainNavigationItem> {
        val items = ArrayList<MainNavigationItem>()
        if (searchActive) items.add(searchRow)
        if (weatherActive) items.add(weatherRow)
        items.addAll(data)
        items.addAll(NavigationCustomConfiguration.getMainNavigationCustomConfig())
        return items
    }

    fun removeOnClickListener() {
        clickListener = null
    }

    fun setOnClickListener(listener: ClickListener) {
        clickListener = listener
    }

    fun setWeatherActive(active: Boolean) {
        weatherActive = active
        notifyDataSetChanged()
    }

    fun setSearchActive(active: Boolean) {
        searchActive = active
        notifyDataSetChanged()
    }

    fun setInstalledModules(modules: Set<String>) {
        installedModules = modules
    }

    fun setData(items: ArrayList<MainNavigationItem>) {
        data = items
        notifyDataSetChanged()
    }

    fun setWeatherData(weather: ResponseObject) {
        val node = weather.dataObject
        // Meta title and content title are joined by ": " and nulls are skipped. "Berlin" and
        // "18°" give "Berlin: 18°", one of them alone gives just that one, and neither gives an
        // empty string.
        weatherText = listOfNotNull(node?.meta?.title, node?.content?.title).joinToString(": ")
        notifyDataSetChanged()
    }

    fun getVisibleItemAtPosition(position: Int): MainNavigationItem? = visibleItems().getOrNull(position)

    fun highlightItem(item: MainNavigationItem) = selectCurrentlySelectedItem(item)

    fun deselectCurrentlySelectedItem() {
        selectedItem = null
        notifyDataSetChanged()
    }

    /**
     * A full refresh is needed so the row that was bold before is rebound in normal style.
     */
    fun selectCurrentlySelectedItem(item: MainNavigationItem) {
        selectedItem = item
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = visibleItems().size

    /**
     * The item's viewType doubles as the RecyclerView view type, so WEATHER and SEARCH must stay
     * apart from the types navigation items use.
     */
    override fun getItemViewType(position: Int): Int = visibleItems()[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        // Only the search row gets its own layout. Weather and all navigation types share
        // navigation_row, whose root must be a TextView for the cast in onBindViewHolder.
        val layout = if (viewType == SEARCH) R.layout.navigation_search_row else R.layout.navigation_row
        return RowHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = visibleItems()[position]
        if (item.viewType == SEARCH) {
            val search = holder.itemView as EditText
            // The listener is set again on each bind, replacing the one on the recycled view. The
            // IME search action or an Enter key hands the text to onSearch, then asks the listener
            // to close the keyboard.
            search.setOnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    clickListener?.onSearch(view.text.toString())
                    clickListener?.closeKeyboard()
                }
                // Returning false leaves the event unconsumed, so the EditText's own handling
                // still runs.
                false
            }
            return
        }
        val text = holder.itemView as TextView
        text.text = if (item.viewType == WEATHER) weatherText else item.headerText
        // Uses equals, which looks at title, type, URL, level and source type, so an equal item
        // from a later setData stays bold.
        text.setTypeface(null, if (item == selectedItem) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun onItemClicked(recyclerView: RecyclerView, position: Int, view: View) {
        val item = visibleItems().getOrNull(position) ?: return
        // The search and weather rows are not navigation targets and never reach onClick.
        if (item.viewType != WEATHER && item.viewType != SEARCH) {
            clickListener?.onClick(item)
        }
    }

    companion object {
        private const val WEATHER = 21
        private const val SEARCH = 22
    }
}
