package app.semantics

import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.lang.reflect.Field
import screenaction.ComposeViewClassProvider
import screenaction.ElementType
import screenaction.SemanticsOwnerFieldProvider
import screenaction.SemanticsTypeResolver
import gesture.GestureListener
import roots.RootData

/**
 * Collects interactive elements from the Compose semantics tree of a view hierarchy.
 */
object ComposeSemanticsScanner {
  private const val TAG = "UXCam: Event"

  // Resolved lazily on first use.
  internal val viewClass: Class<*>? by lazy(ComposeViewClassProvider)
  /**
   * The lazy provider runs once; a null result is cached for all later calls.
   */
  private val ownerField: Field? by lazy(SemanticsOwnerFieldProvider)

  private val interactiveRoles =
    setOf(
      ElementType.RADIO_BUTTON,
      ElementType.BUTTON,
      ElementType.EDIT_TEXT,
      ElementType.IMAGE,
      ElementType.SWITCH,
      ElementType.SEEK_BAR,
      ElementType.TEXT,
    )

  private fun buildElementKey(
    typeName: String,
    sanitizedTag: String?,
    textPrefix: String,
    screenTag: String,
  ): String {
    // A testTag overrides the text prefix, giving for example "home/Button/signinnow".
    val suffix = sanitizedTag ?: textPrefix
    return if (screenTag.isNotEmpty()) "$screenTag/$typeName/$suffix" else "$typeName/$suffix"
  }

  private fun toScreenAction(
    node: SemanticsNode,
    config: SemanticsConfiguration,
    type: ElementType,
    offset: Point,
    screenTag: String,
  ): GestureListener {
    val bounds = node.boundsInWindow
    // Pads the tap area by 4 px on each side and shifts it by the root's screen location. For
    // example, left 10 and right 50 with offset x 0 give 6..54.
    val clickArea =
      Rect(
        bounds.left.toInt() + offset.x - 4,
        bounds.top.toInt() + offset.y - 4,
        bounds.right.toInt() + offset.x + 4,
        bounds.bottom.toInt() + offset.y + 4,
      )

    // Extract human-readable label from semantics properties
    val textLabel = config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
    val contentDescription = config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
    val testTag = config.getOrNull(SemanticsProperties.TestTag)
    // The label is taken from contentDescription first, then text, then testTag, and is empty if
    // none is set.
    val displayText = contentDescription ?: textLabel ?: testTag ?: ""
    val normalized = displayText.replace(" ", "").lowercase()
    // For example, "Sign In Now" becomes "signinnow". Keys are capped at 22 characters.
    val key = normalized.take(22)

    val sanitizedTag = testTag?.replace(" ", "")?.replace("/", "")?.lowercase()?.take(22)
    val elementKey = buildElementKey(type.elementName, sanitizedTag, key, screenTag)

    val action = GestureListener(
      viewTag = node.id,
      key = elementKey,
      area = clickArea,
      z = 0f,
      viewId = 0,
      widget = type.elementName,
      path = null,
      indexPath = null,
    )
    action.text = displayText
    action.type = type.actionType
    return action
  }

  @JvmStatic
  fun collectScreenActions(viewRoot: RootData, screenTag: String, isAndroidViewRoot: Boolean): List<GestureListener> {
    // A root that is not a ViewGroup yields an empty list.
    val rootView = viewRoot.view as? ViewGroup ?: return emptyList()
    val screenHeight = viewRoot.frame.height()

    val root = findSemanticsRoot(rootView, isAndroidViewRoot) ?: return emptyList()
    val offset = getScreenLocation(rootView)

    return collectActions(offset, root, screenTag, screenHeight)
  }

  private fun collectActions(
    offset: Point,
    root: SemanticsNode,
    screenTag: String,
    screenHeight: Int,
  ): MutableList<GestureListener> {
    val result = mutableListOf<GestureListener>()
    // The outer catch keeps whatever was collected before a failure.
    try {
      traverseSemantics(screenHeight, result, offset, screenTag, root)
    } catch (e: Exception) {
      Log.e(TAG, "Error collecting screen actions: ${e.message}", e)
    }
    return result
  }

  /**
   * Recursively traverses the SemanticsNode tree, collecting interactive roles.
   * @param screenHeight used to probe if the node is inside the visible screen bounds
   * @param result where to add interactive nodes
   * @param offset the screen offset from (0, 0) to the top-left of the root view.
   * @param screenTag prefix for the element keys
   * @param node the SemanticsNode to traverse.
   */
  private fun traverseSemantics(
    screenHeight: Int,
    result: MutableList<GestureListener>,
    offset: Point,
    screenTag: String,
    node: SemanticsNode,
  ) {
    try {
      val bounds = node.boundsInWindow
      // Returning here also skips every child of an off-screen node. Window bounds are compared
      // with the root's height, without the offset.
      if (bounds.top > screenHeight || bounds.bottom <= 0f) return // Skip if node is outside the screen bounds.

      val config = node.config
      val type = SemanticsTypeResolver.resolveActionType(config)

      if (interactiveRoles.contains(type)) {
        if (type == ElementType.RADIO_BUTTON) {
          val labels = config.getOrNull(SemanticsProperties.Text)
          if (labels.isNullOrEmpty()) {
            // A radio button with no label is still added; only a warning is logged.
            Log.w(TAG, "RadioButton has no label. Add click listener to wrapping Row/Column.")
          }
        }
        result.add(toScreenAction(node, config, type, offset, screenTag))
      }

      for (child in node.children) {
        traverseSemantics(screenHeight, result, offset, screenTag, child)
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error traversing semantics node: ${e.message}", e)
    }
  }

  /**
   * Extracts the root [SemanticsNode] from a [ComposeView] via reflection.
   *
   * Returns null if reflection fails or the semantics tree is unavailable.
   */
  private fun extractRootFromComposeView(view: ComposeView): SemanticsNode? =
    runCatching {
      // The first child of the ComposeView is expected to hold the semantics owner.
      val androidView = view.getChildAt(0) ?: return null
      val owner = getSemanticsOwner(androidView) ?: return null
      owner.rootSemanticsNode
    }.onFailure { e -> Log.e(TAG, "Failed to extract SemanticsNode from ComposeView: ${e.message}", e) }.getOrNull()

  /**
   * Extracts the root [SemanticsNode] from an [AndroidComposeView] directly via reflection.
   */
  private fun extractRootFromAndroidView(view: View): SemanticsNode? = runCatching {
    getSemanticsOwner(view)?.rootSemanticsNode
  }
    .onFailure { e -> Log.e(TAG, "Failed to extract SemanticsNode from AndroidComposeView: ${e.message}", e) }.getOrNull()

  /**
   * Gets the [SemanticsOwner] from an [AndroidComposeView] via a reflected field.
   */
  private fun getSemanticsOwner(view: View): SemanticsOwner? {
    // Returns null when the field did not resolve or holds some other type.
    return ownerField?.get(view) as? SemanticsOwner
  }

  /**
   * Recursively searches child views for a [ComposeView].
   */
  private fun findComposeView(group: ViewGroup): ComposeView? {
    for (i in 0 until group.childCount) {
      val child = group.getChildAt(i)
      // Depth-first search; the first match wins, and a child is checked before its descendants.
      if (child is ComposeView) return child
      if (child is ViewGroup) {
        val found = findComposeView(child)
        if (found != null) return found
      }
    }
    return null
  }

  /**
   * Find the [SemanticsNode] root.
   */
  private fun findSemanticsRoot(group: ViewGroup, isAndroidViewRoot: Boolean): SemanticsNode? {
    return if (isAndroidViewRoot) {
      val androidView = findViewByClassName(group, "androidx.compose.ui.platform.AndroidComposeView")
      androidView?.let { extractRootFromAndroidView(it) }
    } else {
      val composeView = findComposeView(group)
      composeView?.let { extractRootFromComposeView(it) }
    }
  }

  /**
   * Find the [View] instance matching assigned class name string.
   */
  private fun findViewByClassName(group: ViewGroup, className: String): View? {
    for (i in 0 until group.childCount) {
      val child = group.getChildAt(i)
      if (child.javaClass.name == className) return child
      if (child is ViewGroup) {
        val found = findViewByClassName(child, className)
        if (found != null) return found
      }
    }
    return null
  }

  private fun getScreenLocation(view: View): Point {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return Point(location[0], location[1])
  }
}
