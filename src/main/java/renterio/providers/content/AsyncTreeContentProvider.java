/*
 * Tree counterpart of the structured wrapper: top-level elements go through one Monitor and each
 * node's children through a second, both backed by the wrapped tree provider. getChildren passes a
 * callback that, on an update for a node, builds a runnable refreshing just that node; the viewer
 * must be a StructuredViewer for that cast. hasChildren is answered from getChildren, so leaf or
 * branch status comes from the same monitored child lists. The viewer is set in inputChanged and
 * is needed by both refresh paths and by contentChanged.
 */
package renterio.providers.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.providers.ViewerHandler;

public class AsyncTreeContentProvider implements ITreeContentProvider {
	private ITreeContentProvider provider;
	private Viewer viewer;
	private class InputMonitor extends Monitor<List<?>> {

		public InputMonitor() {
			super(new ArrayList<Object>());
		}

		@Override
		protected List<Object> create(Object object) {
			Object[] elements = provider.getElements(object);
			return Arrays.asList(elements);
		}

		@Override
		protected void finish(boolean changed) {
			if (changed) {
			ASyncRunnable run = new ASyncRunnable() {
				public void run() {
					
					// Returning early keeps the refresh and the auto-selection off a disposed
					// control.
					if (viewer.getControl().isDisposed()) {
						return;
					}
					viewer.refresh();
					contentChanged();
				}
			};
			}
		}
	}
	private InputMonitor monitor = new InputMonitor();
	/**
	 * This initializer may use ChildMonitor even though the class is declared further down,
	 * because member declaration order does not matter in Java.
	 */
	private ChildMonitor cmonitor = new ChildMonitor();
	private class ChildMonitor extends Monitor<List<?>> {

		public ChildMonitor() {
			super(new ArrayList<Object>());
		}

		@Override
		protected List<Object> create(Object object) {
			Object[] elements = provider.getChildren(object);
			return Arrays.asList(elements);
		}

		@Override
		protected void finish(boolean changed) {}
	}
	public AsyncTreeContentProvider(ITreeContentProvider provider) {
		this.provider = provider;
	}
	private boolean autoSelect;
	public AsyncTreeContentProvider(ITreeContentProvider provider, boolean autoSelect) {
		this.provider = provider;
		this.autoSelect = autoSelect;
	}
	private String autoSelectKey;
	public AsyncTreeContentProvider(ITreeContentProvider provider, String autoSelectKey) {
		this.provider = provider;
		this.autoSelect = true;
		this.autoSelectKey = autoSelectKey;
	}
	@Override
	public void dispose() {
		provider.dispose();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		provider.inputChanged(viewer, oldInput, newInput);
		this.viewer = viewer;
	}		
	@Override
	public Object[] getElements(Object object) {
		return monitor.retrieve(object).toArray();
	}
	public void contentChanged() {
		if (autoSelect) {
			if (autoSelectKey == null) {
				ViewerHandler.select(viewer);
			} else {
				ViewerHandler.select(autoSelectKey, viewer);
			}
		}
	}

	@Override
	public Object[] getChildren(final Object object) {
		return cmonitor.retreive(object, new Monitor.MonitorCallback<Object>() {
			@Override
			public void handleUpdate(Object o, Object value) {
				ASyncRunnable run = new ASyncRunnable() {
					public void run() {
						((StructuredViewer) viewer).refresh(o);
					}
				};				
			}
		}).toArray();
	}

	@Override
	public Object getParent(Object object) {
		return provider.getParent(object);
	}

	@Override
	public boolean hasChildren(Object object) {
		// Example: a node whose monitored child list is empty reports no children, so the tree
		// shows it as a leaf.
		return getChildren(object).length > 0;
	}
}
