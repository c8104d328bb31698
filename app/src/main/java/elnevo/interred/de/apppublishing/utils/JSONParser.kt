/*
 * Builds the data object tree by parsing the data node and recursing through each node's children,
 * which keep their array order.
 */
package elnevo.interred.de.apppublishing.utils

import appublishingnewsv2.interred.de.datalibrary.data.DataObjectContentRefactored
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectMetaRefactored
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import appublishingnewsv2.interred.de.datalibrary.data.ResponseObject
import org.json.JSONException
import org.json.JSONObject

/** Turns the server's {"header":{...},"data":<node>} answers into the app's data objects. */
object JSONParser {

    /**
     * Any JSONException, from malformed text or a missing data object, gives null instead of
     * throwing.
     */
    fun transformJsonToDataObject(json: String): ResponseObject? {
        return try {
            ResponseObject(parseNode(JSONObject(json).getJSONObject("data")))
        } catch (e: JSONException) {
            null
        }
    }

    private fun parseNode(node: JSONObject): DataObjectRefactored {
        val meta = node.optJSONObject("meta")?.let {
            DataObjectMetaRefactored(it.optString("layout", null), it.optString("type", null), it.optString("source_type", null),
                    it.optBoolean("is_active", true), it.optString("icon_left", null), it.optString("title", null))
        }
        val content = node.optJSONObject("content")?.let { DataObjectContentRefactored(it.optString("url", ""), it.optString("title", null)) }
        val children = node.optJSONArray("children")?.let { array ->
            ArrayList((0 until array.length()).map { parseNode(array.getJSONObject(it)) })
        }
        // Missing fields take defaults: {"type":3} alone gives type 3 with null meta, content and
        // children; is_active defaults to true, content url to "" and node type to 0.
        return DataObjectRefactored(node.optInt("type", 0), meta, content, children)
    }
}
