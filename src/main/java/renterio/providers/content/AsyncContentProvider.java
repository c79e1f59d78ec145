/*
 * Wraps another structured content provider so that its elements come through a Monitor keyed by
 * the viewer input. getElements hands the input to the monitor, and the monitor's create asks the
 * wrapped provider and turns its array into a list. The viewer is known only once inputChanged has
 * run. Both the finish callback and contentChanged use it, so an input must be set before content
 * changes are handled.
 */
package renterio.providers.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.providers.ViewerHandler;

public class AsyncContentProvider implements IStructuredContentProvider {
	private IStructuredContentProvider provider;
	private Viewer viewer;
	/**
	 * Monitor subclass that builds the element list for one input; finish builds a runnable that,
	 * when run on a live control, refreshes the viewer and then reapplies auto-selection.
	 */
	private class InputMonitor extends Monitor<List<?>> {
		public InputMonitor() {
			super(new ArrayList<Object>());
			setInitialPriority(-10);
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
						// A disposed control cannot be refreshed, so the refresh and the selection
						// are skipped once the viewer is gone.
						if (!viewer.getControl().isDisposed()) {
							viewer.refresh();
							contentChanged();
						}
					}
				};
			}
		}
	}
	private InputMonitor monitor = new InputMonitor();
	public AsyncContentProvider(IStructuredContentProvider provider) {
		this.provider = provider;
	}
	private boolean autoSelect;
	public AsyncContentProvider(IStructuredContentProvider provider, boolean autoSelect) {
		this.provider = provider;
		this.autoSelect = autoSelect;
	}
	private String autoSelectKey;
	public AsyncContentProvider(IStructuredContentProvider provider, String autoSelectKey) {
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
	/**
	 * Does nothing unless a constructor enabled auto-selection; the key-based select is used when
	 * the third constructor supplied a key, otherwise the plain one.
	 */
	public void contentChanged() {
		if (autoSelect) {
			if (autoSelectKey == null) {
				ViewerHandler.select(viewer);
			} else {
				ViewerHandler.select(autoSelectKey, viewer);
			}
		}
	}
}
