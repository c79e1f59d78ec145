/*
 * An animated GIF spinner drawn as a canvas background image, with an optional "Laddar..." label
 * under it; style bits choose the size and whether the spinner is centred or anchored to the top.
 * AnimatedImage sends each decoded frame to the listener, which replaces the canvas background and
 * disposes the previous frame's image. Once the canvas is disposed, the listener removes itself
 * and closes the animation.
 */
package renterio;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoaderEvent;
import org.eclipse.swt.graphics.ImageLoaderListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

public class LoadingSpinner extends Composite {
	private AnimatedImage image;
	private Canvas canvas;
	private CLabel label;

	private String filename = null;
	/**
	 * Canvas size in pixels, chosen by the style bits.
	 */
	private int width;
	private int height;

	public LoadingSpinner(Composite parent, int style) {
		super(parent, style);

		// Use the wide spinner
		if ((2 & style) == 2) {
			filename = "images/spinner_wide.gif";
			width = 220;
			height = 19;
		}
		// Use the small spinner
		else if ((0x40 & style) == 0x40) {
			filename = "images/spinner_small.gif";
			width = 16;
			height = 11;
		}
		// Use the regular spinner
		else {
			filename = "images/spinner.gif";
			width = 32;
			height = 32;
		}
		// Anchor the spinner to the top instead of centering it
		final boolean top = (SWT.TOP & style) == SWT.TOP;

		setLayout(new FormLayout());

		canvas = new Canvas(this, SWT.NONE);

		// The small style has no label, so label stays null.
		if ((0x40 & style) != 0x40)
			label = new CLabel(this, SWT.CENTER);

		FormData data = new FormData();
		if (top) {
			data.top = new FormAttachment(0, 0);
			// Centred horizontally with offsets of ±width/2 from 50%; for the 32-pixel spinner
			// that is -16 and +16.
			data.left = new FormAttachment(50, -width / 2);
			data.right = new FormAttachment(50, width / 2);
			data.height = height;
		} else {
			// Centred vertically by starting half the height above the midpoint, for example 16 px
			// for the regular spinner.
			data.top = new FormAttachment(50, -height / 2);
			data.left = new FormAttachment(50, -width / 2);
			data.right = new FormAttachment(50, width / 2);
			data.height = height;
		}
		canvas.setLayoutData(data);

		if ((0x40 & style) != 0x40) {
			data = new FormData();
			// The label sits 6 px below the canvas and spans the full width.
			data.top = new FormAttachment(canvas, 6);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			label.setLayoutData(data);
			label.setText(T.T("Laddar..."));
			GUI.setGray(label);
		}

		image = new AnimatedImage();
		image.loadImage(filename, new ImageLoaderListener() {

			@Override
			public void imageDataLoaded(ImageLoaderEvent event) {
				final ImageData data = event.imageData;
				// Frames that arrive while the canvas is hidden are dropped, but the listener
				// stays registered.
				if (!canvas.isDisposed() && canvas.isVisible()) {
					final Image old = canvas.getBackgroundImage();
					canvas.setBackgroundImage(new Image(Display.getCurrent(), data));
					canvas.redraw();
					// The old image is disposed only after the new one is set, so the canvas never
					// refers to a disposed image.
					if (old != null)
						old.dispose();
				} else if (canvas.isDisposed()) {
					image.remove(this);
					image.close();
				}
			}
		});
	}

	@Override
	public void setBackground(Color color) {
		// The colour is passed on to the canvas and, when present, the label, so the spinner
		// blends into its parent.
		super.setBackground(color);

		canvas.setBackground(color);
		if (label != null)
			label.setBackground(color);
	}

	public void setText(String text) {
		label.setText(text);
		redraw();
	}
}
