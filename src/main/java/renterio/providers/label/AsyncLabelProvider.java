/*
 * Wraps another StandardLabelProvider so that text, image and colors are fetched through Monitor
 * objects instead of being computed directly in each getter. Each getter asks its own Monitor with
 * retreive and passes the shared callback, and each Monitor's create method calls the matching
 * method of the wrapped provider. When a Monitor reports an update, the callback schedules a
 * refresh of that element through ASyncRunnable, so the viewer asks again and receives the stored
 * value. Listener, label-property and dispose calls go straight to the wrapped provider.
 */
package renterio.providers.label;

import common.T;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;

public class AsyncLabelProvider extends StandardLabelProvider {

	private StandardLabelProvider provider;
	private StructuredViewer viewer;

	private class LabelMonitor extends Monitor<String> {
		public LabelMonitor() {
			// The translated loading text is handed to the Monitor constructor, and
			// allowNull(true) lets the wrapped provider's results include null.
			super(T.T("-=Laddar=-"));
			allowNull(true);
		}

		@Override
		protected String create(Object object) {
			// This is where the wrapped provider's text is actually computed, once for each
			// element the Monitor asks for.
			return provider.getText(object);
		}

		@Override
		protected void finish(boolean hasChanged) {
		}

	}

	private class ImageMonitor extends Monitor<Image> {
		public ImageMonitor() {
			super(null);
			allowNull(true);
		}

		@Override
		protected Image create(Object object) {
			return provider.getImage(object);
		}

		@Override
		protected void finish(boolean hasChanged) {
		}

	}

	private class ForegroundMonitor extends Monitor<Color> {
		public ForegroundMonitor() {
			super(null);
			allowNull(true);
		}

		@Override
		protected Color create(Object object) {
			return provider.getForeground(object);
		}

		@Override
		protected void finish(boolean hasChanged) {
		}

	}

	private class BackgroundMonitor extends Monitor<Color> {
		public BackgroundMonitor() {
			super(null);
			allowNull(true);
		}

		@Override
		protected Color create(Object object) {
			return provider.getBackground(object);
		}

		@Override
		protected void finish(boolean hasChanged) {
		}

	}

	@SuppressWarnings("rawtypes")
	private class MonitorCallbackImpl implements Monitor.MonitorCallback<Object> {

		@Override
		public void handleUpdate(final Object object, Object something) {
			new ASyncRunnable() {
				@Override
				public void run() {
					// The refresh runs later, possibly after the viewer's control has been
					// disposed, so the check keeps the code from touching a disposed widget; the
					// true argument also updates the element's labels.
					if (!viewer.getControl().isDisposed())
						viewer.refresh(object, true);
				}
			};
		}
	}

	/**
	 * There is one Monitor per label aspect, and each keeps its own results; all of them report
	 * through the single callback below.
	 */
	private ImageMonitor imageMonitor = new ImageMonitor();
	private LabelMonitor labelMonitor = new LabelMonitor();
	private ForegroundMonitor fgMonitor = new ForegroundMonitor();
	private BackgroundMonitor bgMonitor = new BackgroundMonitor();
	private Monitor.MonitorCallback<Object> callback = new MonitorCallbackImpl();

	public AsyncLabelProvider(StructuredViewer viewer,
			StandardLabelProvider provider) {
		this.provider = provider;
		this.viewer = viewer;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		provider.addListener(listener);
	}

	@Override
	public void dispose() {
		provider.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return provider.isLabelProperty(element, property);
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		provider.removeListener(listener);
	}

	@Override
	public Image getImage(Object object) {
		return imageMonitor.retreive(object, callback);
	}

	@Override
	public String getText(Object object) {
		return labelMonitor.retreive(object, callback);
	}

	@Override
	public Color getBackground(Object object) {
		return bgMonitor.retreive(object, callback);
	}

	@Override
	public Color getForeground(Object object) {
		return fgMonitor.retreive(object, callback);
	}

}
