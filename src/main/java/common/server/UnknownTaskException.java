/*
 * A ClassNotFoundException for a class named in an incoming object stream. It keeps that class's
 * ObjectStreamClass so a handler can inspect the descriptor of the missing class.
 */
package common.server;

import java.io.ObjectStreamClass;

public class UnknownTaskException extends ClassNotFoundException {
	private static final long serialVersionUID = -7944713253233264135L;

	private ObjectStreamClass osc;

	public UnknownTaskException(ClassNotFoundException e, ObjectStreamClass osc) {
		// The message is built from the stream descriptor's class name, and the original exception
		// is kept as the cause.
		super(osc.getName() + " does not exist on the server!", e);
		this.osc = osc;
	}

	public ObjectStreamClass getObjectStreamClass() {
		return osc;
	}
}
