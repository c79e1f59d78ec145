package common.html.iface;

import common.html.HTMLNode;
import common.html.HTMLPosition;

/**
 * Walks a document by finding children and stepping into and out of them.
 */
public interface HTMLParser
{

	/**
	 * 
	 * @param tagName
	 *            Name of the tag to find
	 * @return true if a next child with the tag name was found
	 */
	public abstract boolean findNextChild(String tagName);

	/**
	 * Limits later searches to the current node's content; stepOut undoes it.
	 */
	public abstract void stepInto();

	public abstract HTMLPosition getPosition();
	
	public abstract HTMLNode getNode();

	public abstract void stepOut();

}
