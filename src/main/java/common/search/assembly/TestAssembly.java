/*
 * Adds a fixed test box to the versus group on every search. Its title shows the searched gender
 * and links to a test page, and its drop-down holds a map box with one marker.
 */
package common.search.assembly;

import common.T;
import common.cache.CacheSession;
import common.name.NameImpl;
import common.search.SearchData;
import common.search.result.MapBody;
import common.search.result.SearchBox;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import modules.common.impl.TextImpl;

import renterio.gmaps.GLatLng;

public class TestAssembly implements AssemblyPoint
{
    
    @Override
    public void assemble(SearchData data, SearchResult result, CacheSession session)
    {
        SearchBox box = new SearchBox();
        box.setTitle(new NameImpl("title", "Kön = " + data.getGender()).format("<link='/results/test' title='<'title'>'>", false));
        TitledLinksBody body = new TitledLinksBody();
        
        body.setText(TextImpl.getStatic(T.T("Här är text som ska stå fint överst")));
        body.addLink(new NameImpl("title", T.T("Länk-1")).format("<link='/results/test' title='testlänk'>", false));
        body.addLink(new NameImpl("title", T.T("Länk-2")).format("<link='/results/test' title='testlänk'>", false));
        
        // The map box is not added to the result on its own; it is reached only as the drop-down
        // of the main box.
        MapBody map = new MapBody();
        SearchBox mapBox = new SearchBox();
        mapBox.setTitle(TextImpl.getStatic(T.T("Visa karta")));
        mapBox.setBody(map);
        
        // Places the marker at latitude 50, longitude 50 with a static label.
        map.addMarker(TextImpl.getStatic(T.T("Marker")), new GLatLng(50, 50));
        
        box.addDropDown(mapBox);
        result.add(SearchResult.SearchBoxGroups.versus, box);
    }
    
    
}
