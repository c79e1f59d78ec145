package common.html.xpath;

import common.html.HTMLNode;
import common.html.iface.HTMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A Location Step is an axis and one or multiple predicates which form a function.
 * When the getNodes(HTMLParser) function is called, the parser is stepped into via the axis,
 * and all resulting nodes receives the predicate control.
 * Matching nodes are passed on to the next step, if any.
 */
public class LocationStep
{
	private IAxis axis;
	private String tagName;
	private List<IPredicate> preds = new ArrayList<IPredicate>();
	private LocationStep next; 
	
	public LocationStep(IAxis axis, String tagName)
	{
		this.axis = axis;
		this.tagName = tagName;
	}
	
	public void addPredicate(IPredicate pred)
	{
		preds.add(pred);
	}
	
	public void setNextStep(LocationStep next)
	{
		this.next = next;
	}
	
	/**
	 * The result holds the nodes matched by the last step of the chain. Every path through this
	 * method calls axis.reverse, which leaves the parser where it was found.
	 */
	public List<HTMLNode> getNodes(HTMLParser parser)
	{
		axis.perform(parser);
		List<HTMLNode> nodes = new ArrayList<HTMLNode>();
		// A parent step has one candidate, the node it stepped out to.
		int parents = axis instanceof ParentAxis ? 1 : 0;
		while(axis instanceof ParentAxis ? parents-- > 0 : parser.findNextChild(tagName))
		{
			HTMLNode node = parser.getNode();
			
			boolean allValid = true;
			// Every predicate runs for every candidate without stopping early. So in [@a=x][2],
			// the position counter counts all tags with this name, not only those where a=x.
			for(IPredicate p: preds)
				if(!p.accept(node))
					allValid = false;
			if(!allValid) continue;
			
			// The next step starts from the node just found. It reverses its own axis before
			// returning, so this loop resumes after that node.
			if(next != null)
				nodes.addAll(next.getNodes(parser));
			else
				nodes.add(node);
		}
		for(IPredicate p: preds)
			p.clearState();
		axis.reverse(parser);
		return nodes;
	}
}
