/*
 * Moves a parser to a new context; reverse undoes that move.
 */
package common.html.xpath;

import common.html.iface.HTMLParser;

public interface IAxis
{
	public void perform(HTMLParser parser);
	public void reverse(HTMLParser parser);
}
