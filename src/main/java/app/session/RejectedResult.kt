/*
 * Wraps a TagSkipped result, which prints as Rejected(result=...).
 */
package app.session

data class RejectedResult(val result: TagSkipped) {
    override fun toString(): String = "Rejected(result=$result)"
}
