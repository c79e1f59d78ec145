/*
 * Filters candidate nodes; clearState resets any counter kept across accept calls.
 */
package common.html.xpath;

import common.html.HTMLNode;

public interface IPredicate
{
	public boolean accept(HTMLNode node);
	public void clearState();
}
