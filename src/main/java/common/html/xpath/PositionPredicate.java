/*
 * Counts each accept call and accepts only the call whose 1-based count equals position, so
 * position 2 accepts the second node tested since clearState.
 */
package common.html.xpath;

import common.html.HTMLNode;

public class PositionPredicate implements IPredicate
{
	private int position;
	private int current = 0;
	public PositionPredicate(int position)
	{
		this.position = position;
	}
	@Override
	public boolean accept(HTMLNode node)
	{
		return (position == ++current);
	}
	@Override
	public void clearState()
	{
		this.current=0;
	}
}
