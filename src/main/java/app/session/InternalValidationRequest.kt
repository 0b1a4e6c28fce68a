/*
 * Marker trigger without fields: every InternalValidationRequest equals every other, with a
 * constant hash code and a fixed description.
 */
package app.session

class InternalValidationRequest : Trigger() {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other is InternalValidationRequest
    }

    override fun hashCode(): Int = -319545156

    override fun toString(): String = "Internal(reason=validateAndStartVerification)"
}
