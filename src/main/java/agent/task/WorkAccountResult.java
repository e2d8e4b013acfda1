package agent.task;

/**
 * Why adding the managed work account from a token did not succeed.
 */
public enum WorkAccountResult {
	EMPTY_TOKEN, FAILED_PRECONDITION, EXCEPTION_ADDING_ACCOUNT
}
