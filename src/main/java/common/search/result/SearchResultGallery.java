/*
 * Floating-layout content whose "main" entry is a markup text that pairs the given link with the
 * URL of the gallery's stack image at sizes 200 and 75 on the current environment's static
 * subdomain.
 */
package common.search.result;

import modules.common.impl.StringTextImpl;
import modules.cup.iface.Cup;
import modules.web.website.impl.Gallery;

public class SearchResultGallery extends SearchBoxContent
{

	public SearchResultGallery()
	{
		super(SearchBoxLayouts.floating);
	}

	public void setGallery(String link, Gallery gallery)
	{
		content.put("main", new StringTextImpl(String.format("[[%s::{{%s}}]]", link, "https://static." + Cup.Environment.getCurrent().baseDomain() + gallery.getStackImagePath(200, 75))));
	}

}
