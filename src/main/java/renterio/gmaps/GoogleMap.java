package renterio.gmaps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.impl.EntityAddressWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

import common.T;
import common.log.Logga;

/**
 * A map with markers in a browser. The page (map.html beside this class) draws a plain map
 * itself, without map tiles or any outside service, and runs the scripts the markers send it.
 * Clicks and drags on the map come back as browser title changes, which GTitleListeners read;
 * after a marker has been dragged the map sends SWT.Modify.
 * Scripts run before the page has loaded are kept and run when it has. Where no browser can be
 * made, a note takes the map's place and the scripts are dropped.
 */
public class GoogleMap extends Composite {
	private Browser browser;
	private boolean loaded;
	private boolean loading;
	private boolean dragEnabled;
	private List<String> queue = new ArrayList<String>();
	private Map<Integer, GMarker> markers = new LinkedHashMap<Integer, GMarker>();

	public GoogleMap(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		try {
			browser = new Browser(this, SWT.NONE);
			browser.addProgressListener(new ProgressAdapter() {
				@Override
				public void completed(ProgressEvent event) {
					if (!loading)
						return;
					loading = false;
					loaded = true;
					for (String script : new ArrayList<String>(queue))
						browser.execute(script);
					queue.clear();
				}
			});
			// A dragged marker changes the map's value: SWT.Modify is sent once the markers have
			// taken their new positions.
			browser.addTitleListener(new GTitleListener() {
				@Override
				public void changed(GTitleEvent event) {
					if (!event.is(GTitleEvent.EventType.dragend))
						return;
					getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!isDisposed())
								notifyListeners(SWT.Modify, new Event());
						}
					});
				}
			});
		} catch (SWTError e) {
			Logga.Crash(e);
			new Label(this, SWT.WRAP).setText(T.T("Kartan kan inte visas"));
		}
	}

	/**
	 * Loads the map page.
	 */
	public void load() {
		if (browser == null || loaded || loading)
			return;
		try (InputStream in = GoogleMap.class.getResourceAsStream("map.html")) {
			loading = true;
			browser.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			loading = false;
			Logga.Crash(e);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Runs a script in the page; the format and arguments are those of String.format.
	 */
	public void run(String format, Object... args) {
		if (browser == null)
			return;
		String script = String.format(format, args);
		if (loaded)
			browser.execute(script);
		else
			queue.add(script);
	}

	public void addTitleListener(GTitleListener listener) {
		if (browser != null)
			browser.addTitleListener(listener);
	}

	public void setZoomLevel(int level) {
		run("setZoom(%d)", level);
	}

	public void setCenter(GLatLng latlng) {
		run("setCenter(%s)", latlng);
	}

	/**
	 * Large controls: zoom buttons on the map.
	 */
	public void initLargeControl() {
		run("initLargeControl()");
	}

	/**
	 * Whether the markers shown from now on can be dragged to a new place.
	 */
	public void enableDrag(boolean enable) {
		dragEnabled = enable;
		run("setDraggable(%s)", enable);
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	/**
	 * The marker for the entity: the one the map has for its id, moved to the entity's position,
	 * or a new one. A marker is drawn when it is shown.
	 */
	public GMarker add(Entity entity) {
		GMarker marker = markers.get(entity.getId());
		if (marker != null) {
			marker.setLatLng(new GLatLng(entity));
			return marker;
		}
		return register(new GMarker(entity, this));
	}

	public GMarker add(Entity entity, GMarker.Icons icon) {
		GMarker marker = add(entity);
		marker.setIcon(icon);
		return marker;
	}

	public GMarker add(EntityAddressWrapper.GeocodeResult geo) {
		return register(new GMarker(geo, this));
	}

	public GMarker add(int id, String title, GLatLng latlng) {
		GMarker marker = markers.get(id);
		if (marker != null) {
			marker.setLatLng(latlng);
			return marker;
		}
		return register(new GMarker(id, title, latlng, this));
	}

	private GMarker register(GMarker marker) {
		markers.put(marker.getId(), marker);
		return marker;
	}

	public GMarker get(int id) {
		return markers.get(id);
	}

	public void remove(int id) {
		markers.remove(id);
		run("removeMarker(%d)", id);
	}

	public void remove(List<? extends Entity> entities) {
		for (Entity entity : entities)
			remove(entity.getId());
	}

	/**
	 * Removes the markers whose ids are not in the list.
	 */
	public void removeOther(List<Integer> ids) {
		for (Integer id : new ArrayList<Integer>(markers.keySet())) {
			if (!ids.contains(id))
				remove(id);
		}
	}

	public void removeAll() {
		markers.clear();
		run("removeAll()");
	}
}
