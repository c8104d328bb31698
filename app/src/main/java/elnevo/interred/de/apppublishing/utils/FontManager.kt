/*
 * A single instance is created on the first getInstance and then reused; it holds one bold
 * sans-serif typeface for the toolbar date.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.Context
import android.graphics.Typeface

/** The typefaces of the toolbar. */
class FontManager private constructor() {
    val toolbarDateFont: Typeface? = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    companion object {
        private var instance: FontManager? = null
        fun getInstance(context: Context): FontManager = instance ?: FontManager().also { instance = it }
    }
}
