package elnevo.interred.de.apppublishing.fragments

/** The grid search page: empty until MainContentActivity sends a query and shows the results. */
class SearchFragment : ListContentFragment() {
    companion object {
        fun newInstance(url: String): SearchFragment {
            val fragment = SearchFragment()
            fragment.arguments = arguments("", url, true)
            return fragment
        }
    }
}
