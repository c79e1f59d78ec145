/*
 * Abstracts a parsed HTML element: its tag name, attributes, raw content, start and end tags, and
 * position in the document.
 */
package common.html;

import java.util.Map;

public interface HTMLNode
{
	public abstract String tagName();
	public abstract boolean hasAttribute(String key, String value);
	public abstract Map<String,String> getAttributes();
	public abstract HTMLPosition getPosition();
	public abstract String getContent();
	public abstract String getStartTag();
	public abstract String getEndTag();
}
