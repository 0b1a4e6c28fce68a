/*
 * An immutable value pairing a context id with screen names, an optional descriptor and aliases.
 */
package app.session

data class ResolvedOcclusionContext(
    val contextId: Long,
    val currentScreenName: String,
    val previousScreenName: String?,
    val descriptor: OcclusionDescriptor?,
    val aliases: List<String>
)
