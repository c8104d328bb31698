/*
 * Lists the children of the JSON at one URL by title. onCreateView reads the arguments built by
 * arguments(), binds the ListView to titles, observes ViewModelLoadJson and requests the URL. Each
 * matching result runs showData, which refills the parallel lists nodes, titles and urls.
 * Subclasses override rowTitle, onItemClicked and showData and rely on those three lists sharing
 * indexes.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import appublishingnewsv2.interred.de.datalibrary.data.ResponseObject
import elnevo.interred.de.apppublishing.ContentActivity
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson

/**
 * A list of the articles of one JSON URL (stored copy first, then the server's); a tap opens the
 * article in ContentActivity, which can swipe through the list's URLs.
 */
open class ListContentFragment : Fragment() {
    /**
     * May be relative or absolute; it always goes through absoluteUrl before loading or comparing.
     */
    protected var url = ""
    protected val titles = ArrayList<String>()
    protected val urls = ArrayList<String>()
    protected val nodes = ArrayList<DataObjectRefactored>()
    protected lateinit var listView: ListView
    private lateinit var viewModel: ViewModelLoadJson

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        url = arguments?.getString("URL") ?: ""
        view.findViewById<TextView>(R.id.text).text = arguments?.getString("header_text") ?: ""
        listView = view.findViewById(R.id.list)
        // The adapter works on titles itself, so refilling titles and notifying is enough to
        // redraw.
        listView.adapter = ArrayAdapter(requireContext(), R.layout.list_row, titles)
        listView.setOnItemClickListener { _, _, position, _ -> onItemClicked(position) }
        viewModel = ViewModelProvider(this).get(ViewModelLoadJson::class.java)
        viewModel.data.observe(viewLifecycleOwner, Observer { bundle ->
            val result = bundle.getSerializable("json")
            // Results for any other URL are dropped, such as one for the previous segment after
            // url changed, so they cannot replace the list.
            if (result is ResponseObject && bundle.getString("URL") == absoluteUrl(url)) {
                // A result without a node or children shows an empty list.
                showData(result.dataObject?.children ?: arrayListOf())
            }
        })
        updateData(true)
        return view
    }

    /** Loads the list again; from the stored copy too when withLocalCopy is set. */
    open fun updateData(withLocalCopy: Boolean) {
        // Does nothing for an empty URL, or before onCreateView has created the view model.
        if (url == "" || !::viewModel.isInitialized) return
        if (withLocalCopy) {
            viewModel.loadJsonFromRemoteAndLocally(absoluteUrl(url), 1, false, 0)
        } else {
            viewModel.loadJsonFromRemote(absoluteUrl(url), 1, false, 0)
        }
    }

    protected open fun showData(children: List<DataObjectRefactored>) {
        titles.clear()
        urls.clear()
        nodes.clear()
        for (child in children) {
            nodes.add(child)
            titles.add(rowTitle(child))
            // URLs starting with "http", which covers https, are kept as they are; relative ones
            // are joined to baseUrl, so clicks and progress updates see one absolute form.
            urls.add(absoluteUrl(child.content?.url ?: ""))
        }
        (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }

    /**
     * Prefers the content title, then the meta title, the reverse of
     * MainNavigationItem.fromDataObject.
     */
    protected open fun rowTitle(child: DataObjectRefactored): String = child.content?.title ?: child.meta?.title ?: ""

    protected open fun onItemClicked(position: Int) {
        val intent = Intent(activity, ContentActivity::class.java)
        // The whole URL list goes along so the article screen can move between the rows.
        intent.putExtra("URL", urls[position])
        intent.putExtra("urls_list", urls)
        startActivity(intent)
    }

    /**
     * Read once, on first use, which needs an attached fragment. The stored base URL wins over the
     * bundled one.
     */
    private val baseUrl by lazy { AppUtils.getStoredUrl(requireContext(), "base") ?: getString(R.string.base_url) }

    /** A relative URL resolved against the config's base URL. */
    protected fun absoluteUrl(relative: String): String =
            if (relative.startsWith("http") || relative == "") relative else NetworkUtils.buildNetworkUri(baseUrl, relative).toString()

    companion object {
        // These keys are read back by onCreateView and by GridLayoutFragment.search.
        fun arguments(headerText: String, url: String, isSearch: Boolean): Bundle {
            val args = Bundle()
            args.putString("header_text", headerText)
            args.putString("URL", url)
            args.putBoolean("is_search", isSearch)
            return args
        }

        @JvmStatic
        fun newInstance(headerText: String, url: String, isSearch: Boolean): ListContentFragment {
            val fragment = ListContentFragment()
            fragment.arguments = arguments(headerText, url, isSearch)
            return fragment
        }
    }
}
