package algorithm.jacop.constraints;

import algorithm.jacop.core.Variable;

import common.ProgressListener;

/**
 * The no-argument handleFailure only records a failure; the two-argument form handles one.
 */
public interface CupManagerConstraint {
	/**
	 * Handles the failure of the search process.
	 */
	public void handleFailure(Variable varWithMinDomain, ProgressListener progressListener);

	/**
	 * Handles extreme failure rates
	 */
	public void handleHighFailureRate(ProgressListener progressListener);

	/**
	 * Records a failure.
	 */
	public void handleFailure();

	/**
	 * Returns the failure rate associated to this CupManager constraint so far.
	 * @return failureRate
	 */
	public int getFailureRate();
	public void resetFailureRate();
}
