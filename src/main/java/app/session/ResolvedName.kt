/*
 * Value pairing a name with manual and fragment flags and its ResolutionEffect.
 */
package app.session

internal data class ResolvedName(val name: String, val isManual: Boolean, val isFragment: Boolean, val resolutionEffect: ResolutionEffect)
