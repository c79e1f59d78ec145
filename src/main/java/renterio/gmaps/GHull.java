/*
 * Draws or removes a hull on the map for one entity, keyed by its id. The positions of the content
 * entities are passed as a JavaScript array built from GLatLng strings.
 */
package renterio.gmaps;

import java.util.List;

import modules.common.iface.Entity;

public class GHull {
	private GoogleMap map;
	private Entity entity;
	private List<? extends Entity> content;

	public GHull(GoogleMap map, Entity entity, List<? extends Entity> content) {
		this.entity = entity;
		this.map = map;
		this.content = content;
	}

	/**
	 * Two entities give "new Array(new google.maps.LatLng(a,b),new google.maps.LatLng(c,d))"; an
	 * empty list gives "new Array()".
	 */
	private String getContentString() {
		String string = "new Array(";
		for (Entity e : content) {
			GLatLng latlng = new GLatLng(e);
			string += latlng + ",";
		}
		// strip the trailing comma, if any
		if (string.endsWith(",")) {
			string = string.substring(0, string.length() - 1);
		}
		string = string + ")";
		return string;
	}

	public void show() {
		String content = getContentString();
		map.run("addHull(%d,%s)", entity.getId(), content);
	}

	public void remove() {
		map.run("removeHull(%d)", entity.getId());
	}
}
