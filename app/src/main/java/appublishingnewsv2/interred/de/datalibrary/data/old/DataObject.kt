package appublishingnewsv2.interred.de.datalibrary.data.old

import java.io.Serializable

/** Node of the former JSON model, still read by the BaseActivity helpers. */
data class DataObject(
        var type: Int,
        var meta: DataObjectMeta?,
        var content: DataObjectContent?,
        var children: ArrayList<DataObject>
) : Serializable

data class DataObjectMeta(var layout: String?, var type: String?) : Serializable

data class DataObjectContent(var url: String?) : Serializable
