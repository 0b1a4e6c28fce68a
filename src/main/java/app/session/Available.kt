/*
 * Wraps a fragment tag candidate, which may be null.
 */
package app.session

internal data class Available(val candidate: FragmentTagCandidate?)
