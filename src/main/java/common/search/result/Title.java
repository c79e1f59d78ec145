/*
 * Title-layout content that stores a title and an optional subtitle text, and hasSubtitle reports
 * whether setSubtitle was ever called, even with null.
 */
package common.search.result;

import modules.common.iface.Text;

public class Title extends SearchBoxContent
{

	public Title()
	{
		super(SearchBoxLayouts.title);
	}

	public void setTitle(Text text)
	{
		content.put("title", text);
	}

	public void setSubtitle(Text text)
	{
		content.put("subtitle", text);
	}

	public Text getTitle()
	{
		return get("title");
	}

	public Text getSubtitle()
	{
		return get("subtitle");
	}

	public boolean hasSubtitle()
	{
		return content.containsKey("subtitle");
	}
}
