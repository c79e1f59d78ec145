/*
 * Represents one map marker by id, title, icon and position, and controls it by sending formatted
 * JavaScript calls through the map's run method. Each constructor registers a title listener that
 * reacts only to dragend events carrying this marker's id.
 */
package renterio.gmaps;

import com.google.gson.Gson;

import common.name.Nameable;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.impl.EntityAddressWrapper;

public class GMarker {
	private GoogleMap map;
	private int id;
	private String title;

	public enum Icons {
		Simple,
		Lodging,
		LodgingFood,
		Sport,
		Info
	}

	private Icons icon = Icons.Simple;
	private GLatLng latlng;

	public GMarker(EntityAddressWrapper.GeocodeResult geo, GoogleMap map) {
		this.map = map;
		// This constructor has no entity, so the id is random in the range 0 to Integer.MAX_VALUE
		// − 1.
		this.id = (int) (Math.random() * Integer.MAX_VALUE);
		this.latlng = new GLatLng(geo);
		map.addTitleListener(new GTitleListener() {
			@Override
			public void changed(GTitleEvent event) {
				if (!event.is(GTitleEvent.EventType.dragend)) return;
				if (event.getId() != id) return;
			}
		});
		title = "";
	}

	public GMarker(final Entity entity, GoogleMap map) {
		this.map = map;
		final EntityAddressWrapper eaw = new EntityAddressWrapper(entity);
		this.id = entity.getId();
		this.latlng = eaw.getGLatLng();
		map.addTitleListener(new GTitleListener() {
			@Override
			public void changed(GTitleEvent event) {
				if (!event.is(GTitleEvent.EventType.dragend)) return;
				if (event.getId() != id) return;
				// A drag writes the new position back to the entity through its address wrapper.
				eaw.setLatitude(event.getLatLng().getLatitude());
				eaw.setLongitude(event.getLatLng().getLongitude());
			}
		});
		// The title is the "name" entry of the entity's name map.
		title = new Nameable(entity).getName().get("name");
	}

	public GMarker(int id, String title, GLatLng latlng, GoogleMap map) {
		this.map = map;
		this.id = id;
		this.latlng = latlng;
		map.addTitleListener(new GTitleListener() {
			@Override
			public void changed(GTitleEvent event) {
				if (!event.is(GTitleEvent.EventType.dragend)) return;
				// Qualified because a plain id here would read the constructor parameter.
				if (event.getId() != GMarker.this.id) return;
				// Stores the dropped position so that later show calls send it.
				GMarker.this.latlng = new GLatLng(event.getLatLng().getLatitude(), event.getLatLng().getLongitude());
			}
		});
		this.title = title;
	}

	public void setIcon(Icons icon) {
		this.icon = icon;
	}

	public void setEnabled(boolean bool) {
		map.run("setEnabled(%d,%s)", id, bool);
	}

	public void select(boolean bool) {
		map.run("select(%d,%s)", id, bool);
	}

	public void setImage(String image) {
		map.run("setImage(%d,\"%s\")", id, image);
	}

	public void show(boolean update) {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("draggable", map.isDragEnabled());
		options.put("title", title);
		// Uses the enum name in lower case; for example, LodgingFood becomes "lodgingfood".
		options.put("icon", icon.name().toLowerCase());
		// When update is true this calls showMarker, otherwise addMarker; both receive the
		// position as a LatLng constructor and the options as a JSON object built by Gson.
		if (update) {
			map.run("showMarker(%d,%s,%s)", id, getLatLng(), new Gson().toJson(options));
		} else {
			map.run("addMarker(%d,%s,%s)", id, getLatLng(), new Gson().toJson(options));
		}
	}

	public GLatLng getLatLng() {
		return latlng;
	}

	public int getId() {
		return id;
	}

	public void setLatLng(GLatLng latlng) {
		this.latlng = latlng;
	}
}
