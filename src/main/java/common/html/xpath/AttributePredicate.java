/*
 * Accepts a node only when the node has the stored attribute key with the stored value; keeps no
 * state between searches.
 */
package common.html.xpath;

import common.html.HTMLNode;

public class AttributePredicate implements IPredicate
{
	private String key,value;
	
	public AttributePredicate(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
	@Override
	public boolean accept(HTMLNode node)
	{
		return node.hasAttribute(key, value);
	}
	@Override
	public void clearState()
	{}
}
