package algorithm.jacop.search;

/**
 * A listener which is notified when a search timeout occurs.
*/

public interface TimeOutListener {

		/**
	 * It is executed at timeout. 
	 * 
	 * @param solutionsNo the number of solutions found at the timeout moment.
	 */	
	public void executedAtTimeOut(int solutionsNo);

	/**
	 * It sets the listeners which will be executed in case the current listener is executed, i.e. a timeout has occurred. 
	 * 
	 * @param children the listeners which will be set as listeners of this object
	 */	
	public void setChildrenListeners(TimeOutListener[] children);

	/**
	 * It sets the listeners which will be executed in case the current listener is executed, i.e. a timeout has occurred. 
	 * 
	 * @param children the listeners which will be set as listeners of this object
	 */	
	public void setChildrenListeners(TimeOutListener children);

}
