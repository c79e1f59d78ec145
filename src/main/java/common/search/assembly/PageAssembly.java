/*
 * Adds one box per web page found by the search, but only when the cup is set to link to its
 * website. Each box carries the page title as a link, a wiki-stripped excerpt and a read-more
 * link.
 */
package common.search.assembly;

import algorithm.LongestSubstring;

import common.cache.CacheSession;
import common.cache.Taints;
import common.search.SearchData;
import common.search.result.SearchBox;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import modules.common.impl.StringTextImpl;
import modules.cup.iface.Cup;
import modules.web.tools.WebTool;
import modules.web.website.iface.PageContent;

public class PageAssembly implements AssemblyPoint
{

    @Override
    public void assemble(SearchData data, SearchResult result, CacheSession session)
    {
        // The link setting is read from the result's own search data, not from the data argument.
        Cup.LinkTo linkTo = result.getData().cup.getLinkTo();
        
        /**
         * Only list pages if this is set to link to website
         */
        if (linkTo == Cup.LinkTo.WebSite)
        {
            for (PageContent pc : data.getPages())
            {
                SearchBox box = new SearchBox();
                TitledLinksBody body = new TitledLinksBody();
                box.setBody(body);
                
                box.setTitle(pc.getName().format("<link='/<'url'>' title='<'title'>'>", false));
                
                String text = WebTool.stripWiki(pc.getText());
                // Text of 200 characters or more is passed with the original query to
                // LongestSubstring.cut with a limit of 200; shorter text is shown whole.
                if (text.length() >= 200)
                    text = LongestSubstring.cut(text, data.getOriginalQuery(), 200);
                body.setText(new StringTextImpl(text));
                
                body.addLink(pc.getName().format("Search.PageAssembly.ReadMore", data.formats));
                result.add(SearchResult.SearchBoxGroups.page, box);
                // Marks the session with the webPage taint once per added box; with no pages it is
                // never called.
                session.cacheMe(Taints.webPage);
            }
        }
    }

}
