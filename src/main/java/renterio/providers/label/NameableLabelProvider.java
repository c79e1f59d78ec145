/*
 * The public constructors chain down to the private one, which builds the ViewerCallback; the
 * format, a pass-through decorator and the Monitor are then set. The other variants add a
 * SelectionHandler, whose edition chooses the cup formats, and can pass a Labels object as the
 * Monitor's content. Subclasses provide image and colors by overriding doGetImage, doGetColor and
 * doGetBackground, which are called only for entities and entity wrappers.
 */
package renterio.providers.label;

import common.EntityWrapper;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.util.Receiver;
import common.name.Nameable;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import renterio.SelectionHandler;
import renterio.async.Monitor;
import renterio.async.ViewerCallback;

/**
 * Labels entities, entity wrappers and Receivers by formatting their name. Label, image and colors
 * are computed together as one LabelItem through a Monitor, and the viewer callback fires when it
 * is ready. Other objects get their toString through the decorator directly. E is the type of the
 * labelled elements.
 */
public class NameableLabelProvider<E> extends StandardLabelProvider {

	private String format;
	private LabelMonitor labelMonitor;
	private LabelMonitor labelMonitor2;
	private LabelDecorator decorator;
	private SelectionHandler sh;
	private ViewerCallback<LabelItem> callback;

	/**
	 * Callers pass a Labels object to the four-argument constructor, where it becomes the content
	 * of the Monitor.
	 */
	public static class Labels extends Monitor.InternalMonitor<LabelItem> {
	}

	private static class LabelItem {
		private Image image;
		private String label;
		private Color color;
		private Color background;

		public LabelItem(Image image, String label, Color color, Color background) {
			this.image = image;
			this.label = label;
			this.color = color;
			this.background = background;
		}

		/**
		 * The getters return null for disposed SWT resources, so a stored item never hands a
		 * disposed image or color to the viewer.
		 */
		public Image getImage() {
			if (image != null && !image.isDisposed())
				return image;
			return null;
		}

		public Color getColor() {
			if (color != null && !color.isDisposed())
				return color;
			return null;
		}

		public Color getBackground() {
			if (background != null && !background.isDisposed())
				return background;
			return null;
		}
		public String getLabel() {
			return label;
		}

		/**
		 * Two items are equal only when the label, the image and both colors all match.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof LabelItem) {
				LabelItem item = (LabelItem) o;
				if (!Util.equals(item.label, label))
					return false;
				if (!Util.equals(item.image, image))
					return false;
				if (!Util.equals(item.color, color))
					return false;
				if (!Util.equals(item.background, background))
					return false;
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return new String("" + label + image + color + background).hashCode();
		}

	}

	private class LabelMonitor extends Monitor<LabelItem> {

		public LabelMonitor() {
			super(new LabelItem(null, T.T("-=Laddar=-"), null, null));
		}

		public LabelMonitor(Monitor.InternalMonitor<LabelItem> content) {
			super(new LabelItem(null, T.T("-=Laddar=-"), null, null), content);
		}

		@Override
		protected LabelItem create(Object object) {
			try {
				// Entity wrappers are unwrapped to their entity before naming, while Receivers and
				// other objects are named as they are.
				Object e = getEntity(object);
				String label = "";
				try {
					// If naming throws, the label stays empty and the item is still built;
					// format(format) first applies the cup formats.
					label = new Nameable(e).getName().format(format(format));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (label.equals("-=Empty=-")) {
				}
				Image image = null;
				Color color = null;
				Color background = null;
				// Only entities and wrappers get an image and colors, so a Receiver's item carries
				// only its label.
				if (e instanceof Entity || e instanceof EntityWrapper) {
					image = doGetImage(object);
					color = doGetColor(object);
					background = doGetBackground(object);
				}
				if (decorator != null) {
					label = decorator.decorate(label, object);
				}

				return new LabelItem(image, label, color, background);
			} catch (NullPointerException e) {
				throw e;
			}

		}

		private String getFormat() {
			return format;
		}

		@Override
		protected void finish(boolean hasChanged) {
		}

		public boolean equals(Object object) {
			// Two monitors count as equal when their providers' formats are equal.
			if (object instanceof NameableLabelProvider.LabelMonitor) {
				return ((NameableLabelProvider<?>.LabelMonitor) object).getFormat().equals(format);
			}
			return false;
		}
	}

	public NameableLabelProvider(String format, StructuredViewer viewer) {
		this(viewer);
		this.format = format;
		labelMonitor = new LabelMonitor();
		decorator = new LabelDecorator() {

			@Override
			public String decorate(String original, Object element) {
				return original;
			}
		};
	}

	public NameableLabelProvider(String format, StructuredViewer viewer, SelectionHandler sh, Labels content) {
		this(format, viewer, sh);
		labelMonitor = new LabelMonitor(content);
	}

	public NameableLabelProvider(String format, StructuredViewer viewer, SelectionHandler sh) {
		this(format, viewer);
		this.sh = sh;
	}

	public NameableLabelProvider(String format, StructuredViewer viewer, Edition edition, SubCup subcup) {
		this(format, viewer, new SelectionHandler(edition, subcup));
	}

	public void setFormat(String format) {
		// The current format must be non-null. clear is called only when the new format text
		// differs from the old one.
		if (!this.format.equals(format)) {
			this.format = format;
			labelMonitor.clear();
		}
	}

	private String format(String format) {
		// The SelectionHandler's edition comes first, then the context cup; with neither, the
		// format string is returned unchanged.
		if (sh != null && sh.getEdition() != null)
			format = sh.getEdition().getCup().getFormats().format(format);
		else if (Context.getContext().getCup() != null)
			format = Context.getContext().getCup().getFormats().format(format);
		return format;
	}

	public void setDecorator(LabelDecorator decorator) {
		this.decorator = decorator;
	}
	private NameableLabelProvider(StructuredViewer v) {
		callback = new ViewerCallback<LabelItem>(v);
	}

	@SuppressWarnings("unchecked")
	public String getText(Object object) {
		// Objects that are not entities, wrappers or Receivers skip the Monitor and are decorated
		// at once; getImage and the color getters have no such check and use the Monitor for every
		// object.
		if (!(object instanceof Entity) && !(object instanceof EntityWrapper) && !(object instanceof Receiver)) {
			return decorator.decorate("" + object, object);
		}
		return labelMonitor.retreive(object, callback).getLabel();
	}

	private final Object getEntity(Object object) {
		if (object instanceof EntityWrapper && !(object instanceof Entity)) {
			return ((EntityWrapper) object).getEntity();
		} else if (object instanceof Entity) {
			return (Entity)object;
		}
		return object;
	}


	public final Image getImage(Object object) {
		return labelMonitor.retreive(object, callback).getImage();
	}

	@Override
	public Color getForeground(Object object) {
		return labelMonitor.retreive(object, callback).getColor();
	}

	@Override
	public Color getBackground(Object object) {
		return labelMonitor.retreive(object, callback).getBackground();
	}

	/**
	 * These hooks are for subclasses to override, and by default they give no image and no color.
	 */
	public Image doGetImage(Object object) {
		return null;
	}

	public Color doGetColor(Object object) {
		return null;
	}

	public Color doGetBackground(Object object) {
		return null;
	}

	/**
	 * It only prints a stack trace and never waits.
	 */
	public static void waitWhileBusy() {
		new RuntimeException("Should never wait, use GUI.um with high prio").printStackTrace();
	}

	/**
	 * The priority is passed on to the single label Monitor.
	 */
	public void setPriority(int priority) {
		labelMonitor.setPriority(priority);
	}
}
