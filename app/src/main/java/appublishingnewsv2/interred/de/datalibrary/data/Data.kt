package appublishingnewsv2.interred.de.datalibrary.data

import java.io.Serializable

/** A parsed server answer: the root node of its "data" part. */
data class ResponseObject(var dataObject: DataObjectRefactored?) : Serializable

/** One node of the server's JSON tree: a type, its meta and content, and its child nodes. */
data class DataObjectRefactored(
        var type: Int,
        var meta: DataObjectMetaRefactored?,
        var content: DataObjectContentRefactored?,
        var children: ArrayList<DataObjectRefactored>?
) : Serializable

data class DataObjectMetaRefactored(
        var layout: String?,
        var type: String?,
        var source_type: String?,
        var isActive: Boolean,
        var icon_left: String?,
        var title: String?
) : Serializable

data class DataObjectContentRefactored(var url: String, var title: String?) : Serializable

/** A region the user may read: its name, the server that serves it and its search URL template. */
data class RegionData(var name: String, var currSchemeAndHost: String, var searchUrl: String) : Serializable

/** The ad configuration of the app config. */
data class AdObject(var unitId: String, var layout: String, var time: String, var touches: String, var type: String) : Serializable
