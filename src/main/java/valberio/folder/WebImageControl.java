/*
 * An image tile bound to a web image record. It loads the picture in the background when none is
 * present, draws a translucent white cover over the share not yet uploaded, and starts move drags
 * carrying the web images of every selected tile. Drop on the source folder, taken as the
 * grandparent component, is turned off while the drag runs; ImageDragSourceListener turns it back
 * on when the drag ends and calls handleDragEnd on success. A remove button is added only for the
 * uploader or a user holding the cup's images resource.
 */
package valberio.folder;

import common.context.Context;

import valberio.ImageButton;
import valberio.Interactions;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import modules.cup.iface.Cup;
import modules.web.website.impl.WebImageImpl;

public class WebImageControl extends ImageControl
{
	public WebImageImpl image;
	private int progress;
	
	private class ImageDragSourceListener extends DragSourceAdapter
	{
		private List<WebImageControl> controls;
		
		public ImageDragSourceListener(List<WebImageControl> controls)
		{
			this.controls = controls;
		}
		
	    /**
	     * The folder is found through the first dragged control's grandparent, so the list must
	     * not be empty and the controls must still sit inside their folder. handleDragEnd runs
	     * only when the drop succeeded.
	     */
	    @Override
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
	    	((ImageFolder)controls.get(0).getParent().getParent()).enableDrop(true);
			if(dsde.getDropSuccess())
			{
				WebImageControl.this.handleDragEnd(controls);
			}
		}
	}
	
	private class ImageLoader extends SwingWorker<Image, Void>
	{	
		@Override
		protected Image doInBackground() throws Exception
		{
			Image i = WebImageIO.read(image);
			return i;
		}
		
		@Override
		protected void done()
		{
			try
			{
				Image image = get();
				setImage(image);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public WebImageControl(Image image, WebImageImpl webImage)
	{
		super(image, webImage.getFilename());
		this.setProgress(100);
		this.image = webImage;
	}
	
	public WebImageControl(WebImageImpl webImage)
	{
		super(webImage.getFilename());
		this.setImage(webImage);
		this.setProgress(100);
	}
	
	public WebImageControl(File image)
	{
		super(image);
		// A tile made from a local file starts at 0%, so the white cover spans the whole tile.
		this.setProgress(0);
	}
	
	@Override
	public void startDrag(DragSource source, DragGestureEvent dge)
	{
		Interactions i = getInteractions();
		i.setHoover(false);
		// Dragging an unselected tile selects it first, so the selection always includes the tile
		// being dragged.
		if(!i.isSelected())
			i.setSelected(true);
		
		List<WebImageControl> list = i.getSelection();
		List<WebImageImpl> images = new ArrayList<WebImageImpl>();
		for(WebImageControl wic : list)
			images.add(wic.image);
		
		source.startDrag(dge, DragSource.DefaultMoveDrop, new WebImageTransfer(images), new ImageDragSourceListener(list));
		((ImageFolder)getParent().getParent()).enableDrop(false);
	}
	
	public void setProgress(int progress)
	{
		// Progress only moves forward, and lower values are ignored. Below 100 the label shows the
		// percentage; at 100 it is cleared.
		if(progress >= this.progress)
		{
			this.progress = progress;
			System.out.println("progress:" + progress);
			if(progress < 100)
				super.progress.setText(progress + "%");
			else
				super.progress.setText("");
			repaint();
		}
	}
	
	public void setImage(WebImageImpl image)
	{
		this.image = image;
		
		// A background load starts only when no picture is set yet.
		if(!hasImage())
		{
			new ImageLoader().execute();
		}
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
        g2d.setColor(Color.WHITE);
        Dimension d = getSize();
        // Example: a width of 200 at 30% gives x=60, so x 61–198 is covered with 80%-opaque white.
        // At 100 the width works out to -2 and nothing is drawn.
        int x = (int)((double)d.width / 100 * progress);
        g2d.fillRect(x+1, 1, d.width-x-2, 98);
        g2d.dispose();
	}

	/**
	 * No-op by default; subclasses override it to react to a successful drag.
	 */
	public void handleDragEnd(List<WebImageControl> controls)
	{
	}
	
	public void addRemoveListener(ActionListener removeActionListener)
	{
		if(hasEditRights())
		{
			ImageButton b = new ImageButton();
			b.setImage("cross.png");
			b.setToolTipText(common.T.T("Ta bort bilden h\u00e4rifr\u00e5n"));
			b.getInteractions().addActionListener(removeActionListener);
			buttonBar.add(b);
		}
	}
	
	public boolean hasEditRights()
	{
		// True if the current user is the uploader, or if the cup grants that user the images
		// resource.
		return Context.getContext().getUser().equals(image.getUploader()) ||
			   Context.getContext().getCup().hasResource(Context.getContext().getUser(), Cup.Resources.images);		
	}
}
