/*
 * Passes each Observer update to a typed handle method, casting the observable to T without a
 * check.
 */
package common;

import java.util.Observable;
import java.util.Observer;

public abstract class ObserverAdapter<T extends Observable> implements Observer {

	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable o, Object arg) {
		handle((T)o, arg);
	}

	public abstract void handle(T o, Object arg);

}
