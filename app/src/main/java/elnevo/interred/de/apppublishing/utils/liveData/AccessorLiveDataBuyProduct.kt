package elnevo.interred.de.apppublishing.utils.liveData

import androidx.lifecycle.MutableLiveData

/** Whether the last purchase gave the user permissions. */
object AccessorLiveDataBuyProduct {
    val data = MutableLiveData<Boolean>()

    fun setResult(result: Boolean) {
        data.postValue(result)
    }
}
