/*
 * Assigns pastel colors to sizes and to combinations of sizes, and keeps a legend grid and the
 * registered viewers in step with those colors. Each single size gets a fixed color from the start
 * of the palette. Each combination takes the next unused palette color from a queue. Every newly
 * registered key triggers a rebuild of the legend. clear resets the assignments and the queue, and
 * refresh redraws the viewers and the legend.
 */
package renterio.schedulenew.axis;

import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;

import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.util.GUI;

public class LocationAxisColorer {
	
	/**
	 * Shared palette: the leading entries go to individual sizes and the rest feed the combination
	 * queue.
	 */
	private static RGB[] rgbs = new RGB[] { 
		new RGB(200, 255, 200),
		new RGB(255, 255, 200),
		new RGB(255, 200, 255),
		new RGB(200, 255, 255),
		new RGB(200, 200, 200),			
		new RGB(150, 200, 255),
		new RGB(200, 150, 255),
		new RGB(255, 150, 200),
		new RGB(255, 200, 150),
		new RGB(150, 255, 200),
		new RGB(200, 255, 150),
		new RGB(200, 200, 255),
		new RGB(230, 255, 230),
		new RGB(230, 230, 255),
		new RGB(255, 255, 230),
		new RGB(255, 230, 255),
		new RGB(230, 255, 255),
		new RGB(230, 230, 230),			
		new RGB(200, 230, 255),
		new RGB(230, 200, 255),
		new RGB(255, 200, 230),
		new RGB(255, 230, 200),
		new RGB(200, 255, 230),
		new RGB(230, 255, 200)
	};
	
	private Map<String, Color> colors = new HashMap<String, Color>();
	private Map<Size, Color> sizeColors = new HashMap<Size, Color>();
	private Queue<Color> colorQueue = new LinkedList<Color>();
	private List<StructuredViewer> viewers = new ArrayList<StructuredViewer>();
	private RowGrid legend;
	
	public LocationAxisColorer(RowGrid legend) {
		this.legend = legend;
		clear();
	}
	
	public void refresh() {
		for (StructuredViewer viewer : viewers)
			viewer.refresh();
		refreshLegend();
	}
	
	/**
	 * Size colors are loaded only once, so each size keeps its color across clears. With three
	 * sizes, entries 0 to 2 go to the sizes and entries 3 to 23 are queued.
	 */
	public void clear() {
		colors.clear();
		colorQueue.clear();
		int i = 0;
		if (sizeColors.isEmpty()) {
			for (SizeImpl s : SizeImpl.SQLAll.getEntities(SizeImpl.class))
				sizeColors.put(s, GUI.SWTColor(rgbs[i++]));
		}
		for (i = sizeColors.size(); i < rgbs.length; i++)
			colorQueue.add(GUI.SWTColor(rgbs[i]));
		refreshLegend();

	}
	
	public Map<String, Color> getColors() {
		return colors;
	}

	/**
	 * Null or empty input gets a new grey color. A single size returns its fixed color and is
	 * added to the legend only while the queue still holds colors.
	 */
	protected Color getColor(List<Size> sizes) {
		if (Util.isNullOrEmpty(sizes))
			return GUI.SWTColor(new RGB(200, 200, 200));
		if (sizes.size() == 1) {
			Size s = sizes.get(0);
			String name = s.getName().get("shortName");
			Color c = sizeColors.get(sizes.get(0));
			boolean shouldRefreshLegend = false;
			synchronized (colors) {
				if (!colors.containsKey(name) && !colorQueue.isEmpty()) {
					colors.put(name, c);
					shouldRefreshLegend = true;
				}
			}
			if (shouldRefreshLegend)
				refreshLegend();
			return c;
		}
		// Sorting the caller's list by id in place makes the key independent of order: ids 2 then
		// 1 give the same key as 1 then 2.
		Collections.sort(sizes, new Comparator<Size>() {
			@Override
			public int compare(Size s, Size o) {
				return s.getId() - o.getId();
			}
		});
		List<String> names = Util.convertList(sizes, new Util.Converter<Size, String>() {
			@Override 
			public String convert(Size s) {
				return s.getName().get("shortName");
			}
		});
		String key = Util.join(names, " + ", " + ");
		boolean shouldRefreshLegend = false;
		synchronized (colors) {
			// Once the queue is empty, a new combination gets no entry and the lookup below
			// returns null.
			if (!colors.containsKey(key) && !colorQueue.isEmpty()) {
				colors.put(key, colorQueue.poll());
				shouldRefreshLegend = true;
			}
		}
		if (shouldRefreshLegend)
			refreshLegend();
		return colors.get(key);
	}

	private void refreshLegend() {
		new SyncRunnable<Object>() {
			
			@Override
			public Object run() {
				
				// Rebuilds the legend from scratch: one row per key in sorted order, each with a
				// colored swatch and a label whose first letter is upper-cased, so "large" becomes
				// "Large".
				legend.clear();
				List<String> keys = new ArrayList<String>(colors.keySet());
				Collections.sort(keys);
				for (final String key : keys) {
					final RowGrid rg = legend.createControl(RowGrid.class, 0, false);
					rg.removeMargins();
					final CLabel color = rg.createControl(CLabel.class, SWT.BORDER, false, 10);
					((GridData) color.getLayoutData()).heightHint = 5;
					final CLabel label = rg.createControl(CLabel.class, 0, true);
					if (key.isEmpty())
						label.setText(common.T.T("-=Inget värde=-"));
					else
						label.setText(key.toUpperCase().substring(0, 1) + key.toLowerCase().substring(1));
					GUI.setSmall(color);
					GUI.setSmall(label);
					GUI.highlight(rg);
					color.setBackground(colors.get(key));
				}
				legend.pack();
				legend.layout();
				legend.getParent().layout();
				return null;
			}
		}.start();
	}

	public void addViewer(final StructuredViewer viewer) {
		viewers.add(viewer);
		// Removing the viewer when its control is disposed keeps refresh from touching disposed
		// controls.
		viewer.getControl().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				viewers.remove(viewer);
			}
		});
	}

}
