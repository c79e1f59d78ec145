/*
 * Holds several search-box contents under string keys in one composite-layout content, and adding
 * under an existing key replaces that body.
 */
package common.search.result;

import common.Util;

import java.util.List;

public class CompositeBody extends SearchBoxContent
{

	public CompositeBody()
	{
		super(SearchBoxLayouts.composite);
	}

	public List<SearchBoxContent> getBodies()
	{
		return Util.convertList(content.values());
	}

	public void add(String key, SearchBoxContent body)
	{
		content.put(key, body);
	}

}
