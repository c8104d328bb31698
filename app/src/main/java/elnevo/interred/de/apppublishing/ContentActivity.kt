/*
 * Shows one article in a WebViewFragment below a toolbar. The fragment is built from the "URL"
 * extra and also gets the "urls_list" extra when that extra holds a list; the up arrow closes the
 * screen.
 */
package elnevo.interred.de.apppublishing

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import elnevo.interred.de.apppublishing.fragments.WebViewFragment

/** One article: a WebViewFragment of the extra URL, swiping through the extra list of URLs when given. */
class ContentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is added only on first creation. After a recreation the FragmentManager
        // restores the fragment itself, and replacing it again would drop its state.
        if (savedInstanceState == null) {
            val url = intent.getStringExtra("URL") ?: ""
            @Suppress("UNCHECKED_CAST")
            val urls = intent.getSerializableExtra("urls_list") as? ArrayList<String>
            val fragment = if (urls != null) WebViewFragment.newInstance(url, urls) else WebViewFragment.newInstance(url)
            supportFragmentManager.beginTransaction().replace(R.id.fragment_placeholder, fragment).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // finish() returns to whichever screen launched this one, instead of navigating to a
        // declared parent.
        finish()
        return true
    }
}
