/*
 * Success marker that carries a criterion and prints as Success(criterion=…).
 */
package app.session

internal data class CriterionSuccessResult(
    val criterion: Criterion
) : BaseMarker() {
    override fun toString(): String = "Success(criterion=$criterion)"
}
