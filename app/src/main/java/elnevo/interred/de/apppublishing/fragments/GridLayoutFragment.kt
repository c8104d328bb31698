package elnevo.interred.de.apppublishing.fragments

/** The grid of a grid navigation item or of search results (search = true), listed like ListContentFragment. */
class GridLayoutFragment : ListContentFragment() {
    val search: Boolean
        get() = arguments?.getBoolean("is_search") ?: false

    companion object Factory {
        fun newInstance(sourceType: String?, template: String?, set: String?, listType: Boolean, url: String,
                        captions: ArrayList<String>?, format: Boolean, ressortFilter: Boolean, orientation: Int): GridLayoutFragment {
            val fragment = GridLayoutFragment()
            fragment.arguments = arguments("", url, listType)
            return fragment
        }
    }
}
