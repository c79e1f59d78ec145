/*
 * Base for every search-box content: a layout tag plus a key-to-value map that subclasses fill,
 * kept in insertion order.
 */
package common.search.result;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchBoxContent
{

	public static enum SearchBoxLayouts
	{
		titledLinks, composite, table, map, matches, vertical, floating, title
	}

	private SearchBoxLayouts layout;
	protected Map<String, Object> content;

	public SearchBoxContent(SearchBoxLayouts layout)
	{
		content = new LinkedHashMap<String, Object>();
		this.layout = layout;
	}

	public SearchBoxLayouts getLayout()
	{
		return layout;
	}

	/**
	 * Casts without a check to whatever type the caller expects, so a wrong type fails at the
	 * caller's assignment, and a missing key gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key)
	{
		return (T) content.get(key);
	}

}
