/*
 * Base for screens made of a headline and a list. A subclass supplies the row texts through
 * loadRows and may react to taps through onRowClicked. reload runs on every resume and refills the
 * shared rows list in place.
 */
package elnevo.interred.de.apppublishing

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

/** A screen of a headline and a list (layout activity_list), shared by the app's list screens. */
abstract class ListActivity : BaseActivity() {
    protected val rows = ArrayList<String>()
    protected lateinit var headline: TextView
    protected lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        headline = findViewById(R.id.text)
        list = findViewById(R.id.list)
        // The adapter keeps a reference to this very rows list. reload must therefore change the
        // list in place and notify the adapter, since replacing the list would leave the adapter
        // showing the old one.
        list.adapter = ArrayAdapter(this, R.layout.list_row, rows)
        list.setOnItemClickListener { _, _, position, _ -> onRowClicked(position) }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the rows after the user returns from another screen.
        reload()
    }

    /**
     * loadRows runs on the calling thread, usually the main thread.
     */
    protected fun reload() {
        rows.clear()
        rows.addAll(loadRows())
        (list.adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }

    protected abstract fun loadRows(): List<String>

    protected open fun onRowClicked(position: Int) {
    }
}
