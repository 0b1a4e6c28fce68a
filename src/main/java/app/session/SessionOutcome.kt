package app.session

/**
 * What a session cancel request returns: completed ([SessionSuccessResult]), skipped
 * ([ValidationResult]), already in progress ([OutcomeAlreadyInProgress]) or failed ([ErrorFailure]).
 */
sealed class SessionOutcome
