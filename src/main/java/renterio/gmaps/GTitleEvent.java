/*
 * Parses a browser title of the form "type,k=id,k=lat,k=lng" into an event type, a marker id and a
 * position, ignoring each key before its '='. Any parse failure, such as an unknown type name,
 * gives unknown, id 0 and position (0, 0). For example, "dragend,id=7,lat=59.3,lng=18.0" gives
 * dragend, 7 and (59.3, 18.0).
 */
package renterio.gmaps;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.graphics.Point;

public class GTitleEvent {
	public enum EventType {
		dragend,
		rgtclick,
		click,
		unknown
	}

	private int id;
	private GLatLng latlng;
	private Point point;
	private EventType type;
	public TitleEvent event;

	public GTitleEvent(TitleEvent event) {
		this.event = event;
		try {
			System.out.println("Browser title: " + event.title);
			String[] strings = event.title.split(",");
			type = EventType.valueOf(strings[0]);
			id = Integer.parseInt(strings[1].split("=")[1]);
			latlng = new GLatLng(Double.parseDouble(strings[2].split("=")[1]), Double.parseDouble(strings[3].split("=")[1]));
		} catch(Exception e) {
			type = EventType.unknown;
			latlng = new GLatLng(0, 0);
			id = 0;
			point = new Point(0, 0);
		}
	}

	public int getId() {
		return id;
	}

	/**
	 * Looks up the marker by id in the GoogleMap that is the parent of the browser widget.
	 */
	public GMarker getMarker() {
		return ((GoogleMap)((Browser)event.widget).getParent()).get(id);
	}

	public EventType getEventType() {
		return type;
	}

	public GLatLng getLatLng() {
		return latlng;
	}

	public Point getPoint() {
		return point;
	}

	public boolean is(EventType type) {
		return getEventType() == type;
	}
}
