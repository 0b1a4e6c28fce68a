/*
 * Builds a FragmentNode tree by recursing from a root fragment into each listed fragment's child
 * fragment manager. Every node takes its screen name from one shared map, keyed by the fragment
 * that node stands for.
 */
package app.session

import androidx.fragment.app.Fragment

internal abstract class FragmentTreeBuilder {

    companion object {

        fun buildFragmentTree(
            fragments: MutableList<Fragment>,
            rootFragment: Fragment,
            screenNamesGlobal: MutableMap<Fragment, String?>?
        ): FragmentNode {

            val rootNode = FragmentNode().also {

                // The map must be non-null or !! throws; a fragment missing from it gives a null
                // screen name.
                it.screenName = screenNamesGlobal!![rootFragment]
                val tempList: MutableList<FragmentNode> = mutableListOf()


                fragments.forEach {
                    val childFragmentManager = FragmentTracker.getChildFragmentManagerSafe(it)

                    // A fragment with no child manager gets no node at all, while one whose
                    // manager holds no fragments gets a node with empty children.
                    if (childFragmentManager != null) {
                        val childFragments = childFragmentManager.fragments
                        tempList.add(buildFragmentTree(childFragments, it, screenNamesGlobal))
                    }
                }
                it.children = tempList
            }
            return rootNode
        }
    }

}
