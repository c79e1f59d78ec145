/*
 * Declares a task that writes itself to, and reads itself from, an XML node.
 */
package modules.regman.iface.tasks;

import org.w3c.dom.Node;

public interface FormTask {

	void serialize(Node xml);

	void unserialize(Node xml);

}
