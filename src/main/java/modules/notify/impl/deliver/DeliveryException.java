/*
 * Checked exception declared by deliverers, built from either a message or a wrapped cause.
 */
package modules.notify.impl.deliver;

public class DeliveryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeliveryException(String msg) {
		super(msg);
	}
	
	public DeliveryException(Throwable e) {
		super(e);
	}
	
	
}
