package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoaderEvent;
import org.eclipse.swt.graphics.ImageLoaderListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

/**
 * This widget shows an animated gif or an image 
 * The image is scaled to the size of the canvas
 * Its hue is corrected to the system color
 *
 */
public class GifCanvas extends Canvas{
	private Image image;
	private ImageLoaderListener listener;

	public GifCanvas(Composite parent, int style) {
		super(parent, style);
		// The hue is read once. Each frame gets this hue, and the other two HSB values are passed
		// as -1.
		final float systemHue=GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND).getRGB().getHSB()[0];
		listener=new ImageLoaderListener(){
			public void imageDataLoaded(ImageLoaderEvent event) {
	    		GUI.correctHsb(event.imageData, new float[]{systemHue,-1,-1});
				// The new frame is stored before the old one is disposed, so paint never sees a
				// disposed image and no frame is leaked.
				Image oldImage=image;
				image=new Image(Display.getCurrent(), event.imageData);
				if (oldImage!=null){
					oldImage.dispose();
				}
				redraw();
			}};
		
		addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent event) {
				if (image!=null){
					// Draws the whole source image stretched into 0,0 to the canvas client area's
					// width and height.
					event.gc.drawImage(image, 0, 0,
							image.getBounds().width, image.getBounds().height,
							0, 0, getClientArea().width, getClientArea().height);
				}
			}});
		
		addDisposeListener(new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Stops frame delivery so no later frame reaches a disposed canvas.
				GUI.animatedImage.remove(listener);
			}});
	}
	
	public void setImage(String filename){
		GUI.animatedImage.loadImage(filename, listener);
	}

	/**
	 * Stop receiving frames and clear the image
	 */
	public void stop() {
		GUI.animatedImage.remove(listener);
		// Paint draws nothing while image is null.
		image=null;
		redraw();
	}
}
