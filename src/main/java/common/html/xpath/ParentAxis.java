package common.html.xpath;

import common.html.HTMLNode;
import common.html.iface.HTMLParser;

/**
 * Leaves the current node; reverse re-enters the node that stepOut popped and finds the left node
 * again.
 */
public class ParentAxis implements IAxis
{
	private HTMLNode child;

	@Override
	public void perform(HTMLParser parser)
	{
		child = parser.getNode();
		parser.stepOut();
	}
	@Override
	public void reverse(HTMLParser parser)
	{
		parser.stepInto();
		// Finds the child again, so the search that found it resumes after it.
		while(parser.findNextChild(child.tagName()) && parser.getNode().getPosition().getOuterStart() != child.getPosition().getOuterStart());
	}
}
