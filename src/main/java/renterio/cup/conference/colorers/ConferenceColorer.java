/*
 * Base class for team-coloring strategies. Each subclass turns a team into a text key and calls
 * getColor(String), which hands out colors from a fixed pastel palette in first-come order and
 * remembers the color for each key. A legend on the LotPart lists every assigned key with its
 * swatch and is rebuilt whenever a new key is added or the pool is reset. The queue starts empty,
 * so clear or forceClear must run before any key can get a color. Registered viewers are refreshed
 * together with the legend.
 */
package renterio.cup.conference.colorers;

import common.T;
import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.cup.LotPart;
import renterio.util.GUI;

public abstract class ConferenceColorer {
	/**
	 * Twenty-four fixed colors. Once all are handed out, any further new key gets no color until
	 * the pool is reset.
	 */
	private static RGB[] rgbs = {
		new RGB(200, 255, 200),
		new RGB(200, 200, 255),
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
		new RGB(230, 255, 200),
	};

	/**
	 * Maps each normalized key to the first title seen for it and its color; the legend shows that
	 * title.
	 */
	private Map<String, Tuple<String, Color>> colors = new HashMap<String, Tuple<String, Color>>();
	private Queue<Color> colorQueue = new LinkedList<Color>();

	private List<StructuredViewer> viewers = new ArrayList<StructuredViewer>();
	private LotPart pp;

	public ConferenceColorer(LotPart pp) {
		this.pp = pp;
	}

	public void refresh() {
		for (StructuredViewer viewer : viewers) {
			viewer.refresh();
		}
		refreshLegend();
	}


	public void clear() {
		// Refills only when fewer than five colors remain unused, so repeated calls keep existing
		// assignments. With the initial empty queue, the first call always fills the pool.
		if (colorQueue.size() < 5) {
			forceClear();
		}
	}

	public void forceClear() {
		colors.clear();
		colorQueue.clear();
		for (RGB rgb : rgbs) {
			colorQueue.add(GUI.SWTColor(rgb));
		}
		refreshLegend();
	}

	public Map<String, Tuple<String, Color>> getColors() {
		return colors;
	}

	protected Color getColor(String title) {

		// Normalizing lets "Abc " and "abc" share one color, and the legend keeps the first
		// spelling it saw.
		String key = title.toLowerCase().trim();


		if (Util.isNullOrEmpty(key)) return GUI.SWTColor(new RGB(255, 255, 255));

		boolean shouldRefreshLegend = false;

		synchronized (colors) {

			// A key already present keeps its color. A new key takes the next queued color, and
			// nothing is stored when the queue is empty, so such a key returns null below.
			if (!colors.containsKey(key) && !colorQueue.isEmpty()) {
				colors.put(key, Tuple.create(title, colorQueue.poll()));

				shouldRefreshLegend = true;
			}
		}

		// The legend is refreshed outside the lock, once for each newly assigned key.
		if (shouldRefreshLegend) refreshLegend();

		if (!colors.containsKey(key)) {
			return null;
		}

		return colors.get(key).getSecond();
	}

	private void refreshLegend() {

		new SyncRunnable<Object>() {
			@Override
			public Object run() {

				if (pp.legend == null) return null;

				pp.legend.getParent().setRedraw(false);

				pp.legend.clear();

				// Sorting makes the legend rows follow key order rather than the order in which
				// colors were assigned.
				List<String> keys = new ArrayList<String>(colors.keySet());
				Collections.sort(keys);

				for (String key : keys) {
					RowGrid rg = pp.legend.createControl(RowGrid.class, 0, false);
					rg.removeMargins();
					CLabel color = rg.createControl(CLabel.class, SWT.BORDER, false, 20);
					CLabel label = rg.createControl(CLabel.class, 0, true);

					if (key.isEmpty()) {
						label.setText(T.T("-=Inget värde=-"));
					} else {
						label.setText(colors.get(key).getFirst());
					}

					GUI.highlight(rg);

					color.setBackground(colors.get(key).getSecond());
				}

				pp.legend.layout();
				pp.legend.getParent().layout();

				pp.legend.getParent().setRedraw(true);

				return null;
			}
		}.start();
	}


	public abstract Color getColor(BaseTeam team, Conference conference);
	public Color getColor(Conference conference) {
		return null;
	}

	public abstract String getLabel();

	public void addViewer(final StructuredViewer viewer) {
		viewers.add(viewer);
		// Dropping the viewer on disposal keeps refresh from reaching a disposed viewer.
		viewer.getControl().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				viewers.remove(viewer);
			}
		});
	}
}
