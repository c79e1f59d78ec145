/*
 * Lays out category overview rows so that columns at the same position line up across all
 * registered rows. Each pass rebuilds one key per column and groups the keys by position. It then
 * switches columns to their compact width, widest first, until the sum of each position's largest
 * width fits. Each column is placed with its position's largest width.
 */
package renterio.cup.overview;

import common.HashListMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class LotOverviewLayout extends Layout {
	private List<CategoryLotOverviewControl> controls =	new ArrayList<CategoryLotOverviewControl>();
	
	private TreeSet<OrderKey> order =		new TreeSet<OrderKey>();
	/**
	 * Keys grouped by column position across all rows; a position's width is the largest current
	 * width among its keys.
	 */
	private HashListMap<Integer, OrderKey> columns =	new HashListMap<Integer, OrderKey>();
	private Map<CategoryLotOverviewColumn, OrderKey> keys =	new HashMap<CategoryLotOverviewColumn, OrderKey>();

	private static class OrderKey implements Comparable<OrderKey>{
		static int _index = 0;
		
		int smallWidth;
		int largeWidth;
		boolean small;
		int index = _index++;
		CategoryLotOverviewColumn column;
		
		public OrderKey(CategoryLotOverviewColumn column) {
			this.column = column;
			smallWidth = column.calculateSmallWidth();
			largeWidth = column.calculateLargeWidth();
			small = false;
		}

		public int getWidth() {
			return small ? smallWidth : largeWidth;
		}
		
		/**
		 * Sorts widest first and breaks ties by newer index first, so the first non-small key
		 * found in the set is the widest one still at full width.
		 */
		public int compareTo(OrderKey o) {
			if (o.getWidth() == getWidth())
				return o.index - index;
			
			return o.getWidth() - getWidth();
		}
		
	}
		
	protected Point computeSize(Composite composite, int wHint, int hHint,
			boolean flushCache) {
		computeOrder();
		reduceSize(wHint);
		// wHint may be SWT.DEFAULT (-1); no total fits that, so every key is switched to compact.
		return new Point(getWidth(), 70);
	}

	protected void layout(Composite composite, boolean flushCache) {
		CategoryLotOverviewControl control = (CategoryLotOverviewControl) composite;
		int parentWidth = composite.getSize().x;
		
		computeOrder();
		int childrenWidth = reduceSize(parentWidth);
		
		// Spreads any shortfall over the columns after the first two, at most 20 pixels each and
		// never widening: a parent of 900, children of 1000 and six columns give -100/4 = -25,
		// clamped to -20.
		int extra = control.getColumns().size() <= 2 ? 0 : Math.min(0, Math.max(-20, (parentWidth - childrenWidth)/(control.getColumns().size() - 2)));
		
		int x = 0;
		for(int i=0; i < control.getColumns().size(); i++) {
			CategoryLotOverviewColumn column = control.getColumns().get(i);
			int width = getWidth(i);
			OrderKey key = keys.get(column);
			System.err.println(x + ":" + width);
			if (i > 1) {
				column.setBounds(x, 10, width + extra, 50);
				x += width + extra;
			} else {
				column.setBounds(x, 10, width, 50);
				x += width;
			}
		}
		
	}

	public void computeOrder() {
		order.clear();
		keys.clear();
		columns.clear();
		
		for (CategoryLotOverviewControl control : controls) {
			for (int i = 0; i < control.getColumns().size(); i++) {
				OrderKey key = new OrderKey(control.getColumns().get(i));
				columns.add(i, key);
				order.add(key);
				keys.put(control.getColumns().get(i), key);
			}
		}
	}

	private int reduceSize(int goalWidth) {
		int width = getWidth();
		
		// Each pass compacts one key and recomputes the total, and stops once the total fits or no
		// key remains at full width.
		while (width > goalWidth) {
			boolean found = false;
			for (OrderKey key : order) {
				if (!key.small) {
					key.small = true;
					order.remove(key);
					order.add(key);
					found = true;
					break;
				}
			}
			
			if (!found) // No more reductions left
				break;
			
			width = getWidth();
		}
		
		return width;
	}

	private int getWidth() {
		int sum = 0;
		for(List<OrderKey> keys : columns.values()) {
			int max = 0;
			for(OrderKey key : keys)
				max = key.getWidth() > max ? key.getWidth() : max; 
			sum += max;
		}
		
		return sum;
	}

	private int getWidth(int i) {
		int max = 0;
		for(OrderKey key : columns.get(i))
			max = key.getWidth() > max ? key.getWidth() : max;
		return max;
	}

	/**
	 * A disposed row is removed from the list, so later passes ignore it.
	 */
	public void addControl(final CategoryLotOverviewControl control) {
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				controls.remove(control);
			}
			
		});
		controls.add(control);
	}
}
