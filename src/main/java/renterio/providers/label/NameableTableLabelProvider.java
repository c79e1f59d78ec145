/*
 * Supplies per-column text, images and colours for a JFace table, with one NameableLabelProvider
 * and one TraceMonitor for each column format. Cell text comes from the subclass's getObject
 * through that column's monitor, and every value shown is recorded in traces against the row that
 * showed it. When a monitor reports an update, or an inner Viewer is asked to refresh a shown
 * value, the affected rows are put into a static DirtyMonitor. A single static daemon
 * RefreshThread, started when the class loads, drains that set for all instances and refreshes the
 * rows on their real viewers.
 */
package renterio.providers.label;

import common.EntityWrapper;
import common.HashListMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.impl.TextImpl;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.Monitor;

/**
 * @note Not sure if this is threadsafe. Not sure if it is necessary to make it threadsafe either...
 */
public abstract class NameableTableLabelProvider extends StandardLabelProvider implements ITableLabelProvider,
														ITableColorProvider {
	
	/**
	 * One label provider per column, indexed by column; its length is the column count reported by
	 * getColumnCount.
	 */
	private NameableLabelProvider[] providers;
	
	/**
	 * Parallel to providers: the monitor at index i fetches column i's value through getObject.
	 */
	private TraceMonitor[] traceMonitors;
	
	/**
	 * Maps a displayed value to the rows whose cells showed it, so that a refresh of the value can
	 * be turned into refreshes of those rows. The map itself is a plain HashMap; only the lists
	 * inside it are synchronized.
	 */
	private HashMap<Object, List<Object>> traces;
	
	/**
	 * Wraps a string cell value with the row it came from, so equal strings from different rows
	 * compare and hash as different keys; e.g. "x" shown by rows r1 and r2 gives two separate
	 * entries in traces.
	 */
	private static class StringTrace {
		private String string;
		private Object object;
		
		public StringTrace(String string, Object object) {
			this.string = string;
			this.object = object;
		}
		
		public String toString() {
			return string;
		}

		public boolean equals(Object other) {
			if (other instanceof StringTrace) {
				StringTrace otherTrace = (StringTrace) other;
				return string.equals(otherTrace.string) && object.equals(otherTrace.object);
			}
			return false;
		}
		
		public int hashCode() {
			return object.hashCode() + 17 * string.hashCode();
		}
	}
	
	private class TraceMonitor extends Monitor<Object> {
		
		private int column;
		
		public TraceMonitor(int column) {
			super(common.T.T("-=Laddar=-"));
			this.column = column;
		}
		
		/**
		 * Computes this column's value for the row; strings are wrapped in StringTrace so they
		 * stay tied to their row when recorded as a trace.
		 */
		protected Object create(Object object) {
			Object o = getObject(object, column);
			if (o instanceof String) {
				return new StringTrace((String) o, object);
			} else {
				return o;
			}
		}
		
		protected void finish(boolean changed) {}
	}
	
	/**
	 * Threadsafe object for storing which objects need a refresh.
	 */
	private static class DirtyMonitor {
		
		/**
		 * Dirty rows grouped per viewer; a Set, so repeated marks of one row before the next drain
		 * collapse into a single refresh.
		 */
		private Map<StructuredViewer, Set<Object>> objects;
		
		public DirtyMonitor() {
			this.objects = new HashMap<StructuredViewer, Set<Object>>();
		}
		
		/**
		 * Event triggered from other threads where objects are appended to the dirty set.
		 */
		public synchronized void addDirty(StructuredViewer viewer, Object dirty) {
			if (!objects.containsKey(viewer)) {
				objects.put(viewer, new HashSet<Object>());
			}
			
			objects.get(viewer).add(dirty);
			
			// Wakes the refresh thread that is blocked in getDirty.
			notifyAll();
		}
		
		/**
		 * This call is to be performed in a separate thread! It will wait until anything is
		 * available in the list and return the list AND clear it.
		 */
		public synchronized HashListMap<StructuredViewer, Object> getDirty() {
			// Loops because wait can return without new data; an interrupt is swallowed and
			// waiting resumes.
			while (objects.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {}
			}
			
			// The snapshot is taken before clearing, so marks added after this call land in the
			// next batch instead of being dropped.
			HashListMap<StructuredViewer, Object> list = new HashListMap<StructuredViewer, Object>(objects);
			
			objects.clear();
			
			return list;
		}
	}
	
	private static class RefreshThread extends Thread {
		
		public RefreshThread() {
			super("NameableTableLabelProvider-RefreshThread");
			// Daemon, so this endless loop does not keep the JVM alive on its own.
			setDaemon(true);
		}
		
		public void run() {
			while (true) {
				// Blocks until at least one row has been marked dirty.
				final HashListMap<StructuredViewer, Object> dirties = dirty.getDirty();
				for (final StructuredViewer v : dirties.keySet()) {
					final List<Object> dirtyObjects = dirties.get(v);
					
					// Each viewer's refresh is wrapped in its own SyncRunnable; the control is
					// checked for disposal first because the viewer may have closed since the row
					// was marked.
					new SyncRunnable<Object>() {
						public Object run() {
							if (!v.getControl().isDisposed()) {
								// When the batch's size() is above 100 the whole viewer is
								// refreshed in one call instead of row by row.
								if (dirties.size() > 100) {
									v.refresh();
								} else {
									for (Object o : dirtyObjects) {
										v.refresh(o);
									}
								}
							}
							return null;
						}
					}.start();
				}
			}
		}
	}
	

	private class TraceCallback implements Monitor.MonitorCallback<Object> {

		private StructuredViewer viewer;
		
		public TraceCallback(StructuredViewer viewer) {
			this.viewer = viewer;
		}
		
		public void handleUpdate(Object o, Object value) {
			// Queues the row, not the changed value, under the viewer this provider was built
			// with.
			dirty.addDirty(viewer, o);
		}
	}
	

	/**
	 * One dirty set and one refresh thread are shared by every instance and created when the class
	 * is first loaded.
	 */
	private static DirtyMonitor dirty;
	static {
		dirty = new DirtyMonitor();
		new RefreshThread().start();
	}

	private StructuredViewer viewer;
	
	public NameableTableLabelProvider(StructuredViewer viewer, String... formats) {
		providers = new NameableLabelProvider[formats.length];
		traceMonitors = new TraceMonitor[formats.length];
		this.viewer = viewer;
		traces = new HashMap<Object, List<Object>>();
		for (int i = 0; i < formats.length; ++i) {
			// Per-iteration copy of i so each anonymous provider keeps its own column index.
			final int index = i;
			// Each column provider gets its own inner Viewer, so its refreshes are routed through
			// traces back to rows of the real viewer.
			providers[i] = new NameableLabelProvider(formats[i], new Viewer()) {
				public Image doGetImage(Object object) {
					return NameableTableLabelProvider.this.doGetColumnImage(object, index);
				}
				public Color doGetColor(Object object) {
					return NameableTableLabelProvider.this.doGetColumnColor(object, index);
				}
				public Color doGetBackground(Object object) {
					return NameableTableLabelProvider.this.doGetColumnBackground(object, index);
				}
			};
			traceMonitors[i] = new TraceMonitor(i);
		}
	}
	
	public void setPriority(int priority) {
		for (TraceMonitor monitor : traceMonitors) {
			monitor.setPriority(priority);
		}
		
		for (NameableLabelProvider provider : providers) {
			provider.setPriority(priority);
		}
	}
	
	/**
	 * Same as the first constructor, but passes sh on to each column provider.
	 */
	public NameableTableLabelProvider(StructuredViewer viewer, SelectionHandler sh, String... formats) {
		providers = new NameableLabelProvider[formats.length];
		traceMonitors = new TraceMonitor[formats.length];
		this.viewer = viewer;
		traces = new HashMap<Object, List<Object>>();
		for (int i = 0; i < formats.length; ++i) {
			final int index = i;
			providers[i] = new NameableLabelProvider(formats[i], new Viewer(), sh) {
				public Image doGetImage(Object object) {
					return NameableTableLabelProvider.this.doGetColumnImage(object, index);
				}
				public Color doGetColor(Object object) {
					return NameableTableLabelProvider.this.doGetColumnColor(object, index);
				}
				public Color doGetBackground(Object object) {
					return NameableTableLabelProvider.this.doGetColumnBackground(object, index);
				}

			};
			traceMonitors[i] = new TraceMonitor(i);
		}
	}
	
	/**
	 * Returns a row's value for a column; it may be a single object, an array or an Iterable,
	 * whose elements are then labelled one by one.
	 */
	protected abstract Object getObject(Object object, int column);
	
	@Override
	public Image getColumnImage(Object object, int column) {
		// Only entities and entity wrappers get images; any other row returns null.
		if (object instanceof Entity || object instanceof EntityWrapper) {
			return providers[column].getImage(object);
		}
		return null;
	}

	/**
	 * If format is null, the column is removed.
	 */
	public void setColumnFormat(String format, int column) {
		// Removal example: with four columns, removing column 1, the first copy gives [p0,p1,p2]
		// and the second copies old [p2,p3] over positions 1-2, giving [p0,p2,p3].
		if (format == null) {
			NameableLabelProvider[] oldArray = providers;
			providers = new NameableLabelProvider[providers.length - 1];
			System.arraycopy(oldArray, 0, providers, 0, oldArray.length-1);
			System.arraycopy(oldArray, column+1, 
				providers, column, oldArray.length - column - 1);
			
			TraceMonitor[] oldArray2 = traceMonitors;
			traceMonitors = new TraceMonitor[traceMonitors.length - 1];
			System.arraycopy(oldArray2, 0, traceMonitors, 0, oldArray2.length-1);
			System.arraycopy(oldArray2, column+1, 
				traceMonitors, column, oldArray2.length - column -1);
		} else if (column > providers.length+1) {
			throw new RuntimeException("Format was added out of reach! " +
					column + " > " + providers.length);
		} else if (column == providers.length) {
			NameableLabelProvider[] oldArray = providers;
			providers = new NameableLabelProvider[providers.length + 1];
			System.arraycopy(oldArray,0,providers,0,oldArray.length);
			providers[column] = new NameableLabelProvider(format, new Viewer()) {
				public Image doGetImage(Object object) {
					return NameableTableLabelProvider.this.doGetColumnImage(object, column);
				}
				public Color doGetColor(Object object) {
					return NameableTableLabelProvider.this.doGetColumnColor(object, column);
				}
				public Color doGetBackground(Object object) {
					return NameableTableLabelProvider.this.doGetColumnBackground(object, column);
				}
			};
			TraceMonitor[] oldArray2 = traceMonitors;
			traceMonitors = new TraceMonitor[traceMonitors.length + 1];
			System.arraycopy(oldArray2, 0, traceMonitors, 0, oldArray2.length);
			traceMonitors[column] = new TraceMonitor(column);
		} else {
			// Otherwise the existing column keeps its provider and monitor and only changes its
			// format.
			providers[column].setFormat(format);
		}
	}
	
	/**
	 * Hook for subclasses; by default a column has no image, and the two colour hooks below
	 * likewise default to null.
	 */
	public Image doGetColumnImage(Object object, int column) {
		return null;
	}

	public Color doGetColumnColor(Object object, int column) {
		return null;
	}

	public Color doGetColumnBackground(Object object, int column) {
		return null;
	}
	
	
	/**
	 * Records that row from showed value to. Removing before adding keeps one entry per row and
	 * moves it to the end of the list.
	 */
	private void insertTrace(Object from, Object to) {
		List<Object> objects = traces.get(to);
		if (objects == null) {
			objects = Collections.synchronizedList(new ArrayList<Object>());
			traces.put(to, objects);
		}
		objects.remove(from);
		objects.add(from);
	}
	
	@Override
	public String getColumnText(Object object, int index) {
		// A new TraceCallback on each call ties any later update for this row to the outer viewer.
		Object o = traceMonitors[index].retreive(object, new TraceCallback(viewer));
		if (o instanceof Object[]) {
			String string = "";
			for (Object ob : (Object[]) o) {
				insertTrace(object, ob);
				string = string + providers[index].getText(ob);
				string = string + ", ";
			}
			// Joining example: values A and B build "A, B, ", and cutting at the last comma leaves
			// "A, B"; an empty collection leaves "" untouched.
			if (string.length() > 0) {
				string = string.substring(0,string.lastIndexOf(","));
			}
			return string;
		} else if (o instanceof Iterable) {
			String string = "";
			for (Object ob : (Iterable<?>) o) {
				insertTrace(object, ob);
				string = string + providers[index].getText(ob);
				string = string + ", ";
			}
			if (string.length() > 0) {
				string = string.substring(0,string.lastIndexOf(","));
			}
			return string;
		} else {
			// A null value is still traced, since HashMap accepts a null key, and is shown as an
			// empty string.
			insertTrace(object, o);
			if (o == null) {
				return "";
			}
			return providers[index].getText(o);
		}
	}
	
	public String getText(Object object) {
		// The plain label is column 0's text.
		return getColumnText(object, 0);
	}

	public void addListener(ILabelProviderListener listener) 
	{
	}

	public void setDecorator(LabelDecorator decorator) {
		// Only column 0's provider receives the decorator.
		providers[0].setDecorator(decorator);
	}
	
	public void dispose() {}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public Color getBackground(Object object, int column) {
		// Entities, wrappers and TextImpl get colours from their column provider; anything else
		// gets null.
		if (object instanceof Entity || object instanceof EntityWrapper || object instanceof TextImpl) {
			return providers[column].getBackground(object);
		} else {
			return null;
		}
	}

	public Color getForeground(Object object, int column) {
		// Traces the row to itself, so a refresh of the row through an inner Viewer maps back to
		// that same row.
		insertTrace(object,object);
		if (object instanceof Entity || object instanceof EntityWrapper || object instanceof TextImpl) {
			return providers[column].getForeground(object);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Minimal StructuredViewer handed to the column providers: item lookups are null, selection is
	 * empty, the control is the real viewer's, and refreshes are redirected through traces.
	 */
	private class Viewer extends StructuredViewer {
		@Override
		protected Widget doFindInputItem(Object object) {
			return null;
		}

		@Override
		protected Widget doFindItem(Object object) {
			return null;
		}

		@Override
		protected void doUpdateItem(Widget widget, Object element, boolean flag) {
			
		}

		@Override
		protected List getSelectionFromWidget() {
			return new ArrayList<Object>();
		}

		@Override
		protected void internalRefresh(Object element) {
			
		}

		@Override
		public void reveal(Object object) {
			
		}

		@Override
		protected void setSelectionToWidget(List selection, boolean reveal) {
			
		}
		
		@Override
		public Control getControl() {
			return viewer.getControl();
		}
		
		@Override
		public void refresh(Object o, boolean flag) {
			if (traces.containsKey(o)) {
				// Iterates over a copy because insertTrace can change the list while this loop
				// runs.
				for (Object object : new ArrayList<Object>((Collection<Object>) traces.get(o))) {
					super.refresh(object, flag);
				}
			}
		}
		
		@Override
		public void refresh(Object o) {
			// Marks each row that showed o as dirty on the real viewer instead of refreshing at
			// once; the refresh thread does the actual work.
			if (traces.containsKey(o)) {
				for (Object object : new ArrayList<Object>((Collection<Object>) traces.get(o))) {
					dirty.addDirty(viewer, object);
				}
			}
		}
	}
	
	public int getColumnCount() {
		return providers.length;
	}
}
