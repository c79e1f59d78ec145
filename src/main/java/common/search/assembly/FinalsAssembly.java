/*
 * Adds one fixed playoffs box with a static header and content text when the search matched a
 * playoff and no category.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.search.SearchData;
import common.search.result.SearchBox;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import modules.common.iface.Text;
import modules.common.impl.TextImpl;

public class FinalsAssembly implements AssemblyPoint
{
    @Override
    public void assemble(SearchData data, SearchResult result, CacheSession session)
    {
        
        // A category in the search suppresses this box even when a playoff matched.
        if (!data.hasCategory() && data.hasPlayoff())
        {
            SearchBox box = new SearchBox();
            result.add(SearchResult.SearchBoxGroups.playoffs, box);
            TitledLinksBody body = new TitledLinksBody();
            box.setBody(body);
            
            Text text_header = TextImpl.getStatic("Search.FinalsAssembly.Header");
            Text text_content = TextImpl.getStatic("Search.FinalsAssembly.Content");
            
            box.setTitle(text_header);
            body.setText(text_content);
        }
    }
}
