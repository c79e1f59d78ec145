package common.html.xpath;

import common.html.iface.HTMLParser;

/**
 * Leaves the current node; reverse re-enters the node that stepOut popped.
 */
public class ParentAxis implements IAxis
{
	@Override
	public void perform(HTMLParser parser)
	{
		parser.stepOut();
	}
	@Override
	public void reverse(HTMLParser parser)
	{
		parser.stepInto();
	}
}
