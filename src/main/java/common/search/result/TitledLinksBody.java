/*
 * Content with an optional main text and a list of link texts, and subclasses reuse it by passing
 * their own layout.
 */
package common.search.result;

import java.util.ArrayList;

import modules.common.iface.Text;

public class TitledLinksBody extends SearchBoxContent
{

	public TitledLinksBody()
	{
		this(SearchBoxLayouts.titledLinks);
	}

	public TitledLinksBody(SearchBoxLayouts layout)
	{
		super(layout);
		// The link list is created up front, so addLink appends without a null check and hasLinks
		// is true even before any link is added.
		content.put("link", new ArrayList<Text>());
	}

	public void setText(Text text)
	{
		content.put("main", text);
	}

	public void addLink(Text text)
	{
		@SuppressWarnings("unchecked")
		ArrayList<Text> links = (ArrayList<Text>) get("link");
		links.add(text);
	}

	public boolean hasLinks()
	{
		return content.containsKey("link");
	}

	public boolean hasTitle()
	{
		return content.containsKey("main");
	}

}
