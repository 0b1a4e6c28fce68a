package app.session

/**
 * One fragment of a fragment tree: the screen name it is tagged under (null when unmapped) and the
 * trees of its child fragments.
 */
class FragmentNode {
    var screenName: String? = null
    var children: List<FragmentNode> = emptyList()
}
