package elnevo.interred.de.apppublishing.utils.liveData

import androidx.lifecycle.MutableLiveData

/** The PDF pages downloaded for the issue being read. */
class PdfItemLiveData private constructor() : MutableLiveData<ArrayList<String>>() {

    fun clearValues() {
        postValue(ArrayList())
    }

    companion object {
        private val instance = PdfItemLiveData()
        fun getInstance(): PdfItemLiveData = instance
    }
}
