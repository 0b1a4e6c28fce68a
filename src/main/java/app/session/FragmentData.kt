package app.session

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragments on screen when a fragment screen was tagged, as a tree rooted at the tagged
 * fragment.
 */
class FragmentData(private val root: FragmentNode) {

    /**
     * The tree as JSON for the screen event of [screenName]: each fragment's name, with the name
     * [names] maps it to when it is tagged under another one, and its children.
     */
    fun buildFragmentData(names: NameResolver, screenName: String): JSONObject =
        JSONObject().put("screenName", screenName).put("fragments", toJson(root, names))

    private fun toJson(node: FragmentNode, names: NameResolver): JSONObject {
        val name = node.screenName
        val children = JSONArray()
        node.children.forEach { children.put(toJson(it, names)) }
        return JSONObject()
            .put("name", name?.let { names.resolve(it) ?: it } ?: JSONObject.NULL)
            .put("children", children)
    }
}

/** One entry of EventRegistry.queue: the screen name a fragment tree was recorded under. */
class FragmentDataAssociation(
    val tagScreenName: String?,
    val uxCamFragmentData: FragmentData?
)
