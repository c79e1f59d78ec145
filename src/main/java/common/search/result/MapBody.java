/*
 * Map-layout content that holds a list of pairs, each a title text with its coordinates, one pair
 * per marker.
 */
package common.search.result;

import common.Tuple;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Text;

import renterio.gmaps.GLatLng;

public class MapBody extends SearchBoxContent
{

	private List<Tuple<Text, GLatLng>> markers;

	public MapBody()
	{
		super(SearchBoxLayouts.map);
		markers = new ArrayList<Tuple<Text, GLatLng>>();
		// The list object itself is stored under "markers", so markers added later by addMarker
		// show up through get without being put again.
		content.put("markers", markers);
	}

	public void addMarker(Text title, GLatLng latlng)
	{
		markers.add(Tuple.create(title, latlng));
	}

}
