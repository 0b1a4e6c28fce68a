/*
 * A fixed rejection result: every instance equals every other and shares one constant hash code.
 */
package app.session

class StopRestartRejected : LifecycleStartResult() {
    override fun equals(other: Any?): Boolean = this === other || other is StopRestartRejected

    override fun hashCode(): Int = 531086804

    override fun toString(): String = "Rejected(reason=Cannot restart session being stopped)"
}
