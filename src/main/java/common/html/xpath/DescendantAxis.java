/*
 * Steps the parser into the current node's children; reverse steps back out.
 */
package common.html.xpath;

import common.html.iface.HTMLParser;

public class DescendantAxis implements IAxis
{
	@Override
	public void perform(HTMLParser parser)
	{
		parser.stepInto();
	}
	@Override
	public void reverse(HTMLParser parser)
	{
		parser.stepOut();
	}
}
