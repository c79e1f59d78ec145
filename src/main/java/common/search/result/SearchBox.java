/*
 * One box in a search result, made of a title content, a body content and a list of nested
 * drop-down boxes. The Text overloads of setTitle wrap their arguments in a new Title, which
 * replaces any earlier title.
 */
package common.search.result;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Text;

public class SearchBox
{

	private SearchBoxContent title;
	private SearchBoxContent body;

	private List<SearchBox> dropDowns;

	public SearchBox()
	{
		dropDowns = new ArrayList<SearchBox>();
	}

	public void setTitle(SearchBoxContent text)
	{
		this.title = text;
	}

	public void setTitle(Text title)
	{
		Title t = new Title();
		t.setTitle(title);
		setTitle(t);
	}

	public void setTitle(Text title, Text subtitle)
	{
		Title t = new Title();
		t.setTitle(title);
		t.setSubtitle(subtitle);
		setTitle(t);
	}

	public SearchBoxContent getTitle()
	{
		return title;
	}

	public void setBody(SearchBoxContent body)
	{
		this.body = body;
	}

	public SearchBoxContent getBody()
	{
		return body;
	}

	public void addDropDown(SearchBox dropDown)
	{
		dropDowns.add(dropDown);
	}

	public List<SearchBox> getDropDowns()
	{
		// Returns the live list, so a caller's changes to it change this box.
		return dropDowns;
	}

}
