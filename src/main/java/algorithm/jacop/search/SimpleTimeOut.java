package algorithm.jacop.search;

/**
 * A timeout listener which records that a timeout has occurred together with
 * the number of solutions found, and passes the notification on to its children.
*/

public class SimpleTimeOut implements TimeOutListener {

	/**
	 * Stays true once set; nothing here resets it or the solution count.
	 */
	public boolean timeOutOccurred = false; 
	public int solutionsNo = 0;
	
	public TimeOutListener[] timeOutListeners; 
	
	/**
	 * It is executed at timeOut. 
	 * 
	 * @param solutionsNo the number of solutions found at the timeout moment.
	 */	
	public void executedAtTimeOut(int solutionsNo) {
		
		// The count is stored before the flag is raised.
		this.solutionsNo = solutionsNo;
		timeOutOccurred = true;
		
		// A null child array means nobody is notified. Otherwise every child gets the same count,
		// in array order.
		if (timeOutListeners != null)
			for (int i = 0; i < timeOutListeners.length; i++)
				timeOutListeners[i].executedAtTimeOut(solutionsNo);
			
		
	}
	
	/**
	 * It sets the listeners which will be executed in case the current listener is executed, i.e. a timeout has occurred. 
	 * 
	 * @param children the listeners which will be set as listeners of this object
	 */	
	public void setChildrenListeners(TimeOutListener[] children) {
		// Replaces any earlier children instead of adding to them.
		timeOutListeners = children;
	}
	
	/**
	 * It sets the listeners which will be executed in case the current listener is executed, i.e. a timeout has occurred. 
	 * 
	 * @param children the listeners which will be set as listeners of this object
	 */	
	public void setChildrenListeners(TimeOutListener children) {
		// Wraps the single child in a one-element array, replacing any earlier children.
		timeOutListeners = new TimeOutListener[1];
		timeOutListeners[0] = children;
	}


}
