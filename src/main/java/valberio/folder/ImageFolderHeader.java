/*
 * A white header panel for an image folder that lines up its child components in left, centre and
 * right groups, accepts drag-and-drop on the folder's behalf, and paints a thin grey gradient
 * strip along its top edge. Each drag event checks the transferable with
 * ImageFolder.hasSupportedFlavor. A supported drag sets the folder's dropIndex to 0, and any other
 * case sets it to -1; accepted drops are handed to folder.drop. Hover changes start a
 * HeaderAnimation that moves the shared amount field between 0.25 and 0.50, and paintComponent
 * reads amount to size the strips.
 */
package valberio.folder;

import valberio.tasks.Animation;
import valberio.tasks.AnimationMonitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.JPanel;

public class ImageFolderHeader extends JPanel
{
	public static final String RIGHT = "right";
	public static final String CENTER = "center";
	public static final String LEFT = "left";
	
	private DropTarget dropTarget;
	private ImageFolder folder;
	
	/**
	 * Components are sorted into a group by the constraint passed to add. Those added through the
	 * String form, or with any other constraint, land in no list and are never positioned. Every
	 * size query returns zero, so this layout gives the header no size hint of its own.
	 */
	protected static class HeaderLayout implements LayoutManager, LayoutManager2
	{
		private List<Component> left;
		private List<Component> center;
		private List<Component> right;
		
		public HeaderLayout()
		{
			left = new ArrayList<Component>();
			center = new ArrayList<Component>();
			right = new ArrayList<Component>();
		}

		@Override
		public void addLayoutComponent(String name, Component comp)
		{
		}

		@Override
		public void layoutContainer(Container parent)
		{
			// Each group is laid out in the order its components were added, at preferred size and
			// centred vertically. The left group starts at x=0, the centre group is centred as one
			// run, and the right group ends flush with the right edge.
			Dimension d, bound = parent.getSize();
			int x = 0;
			for(Component c : left)
			{
				d = c.getPreferredSize();
				c.setBounds(x, bound.height / 2 - d.height / 2, d.width, d.height);
				x += d.width;
			}
			
			int dx = 0;
			for(Component c : center)
				dx += c.getPreferredSize().width;
			
			// Example: a width of 400 with centre widths 60 and 40 gives dx=100, so the centre run
			// starts at x=150.
			x = bound.width / 2 - dx / 2;
			for(Component c : center)
			{
				d = c.getPreferredSize();
				c.setBounds(x, bound.height / 2 - d.height / 2, d.width, d.height);
				x += d.width;
			}
			
			dx = 0;
			for(Component c : right)
				dx += c.getPreferredSize().width;
			x = bound.width - dx;
			for(Component c : right)
			{
				d = c.getPreferredSize();
				c.setBounds(x, bound.height / 2 - d.height / 2, d.width, d.height);
				x += d.width;
			}
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			return new Dimension(0, 0);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			return new Dimension(0, 0);
		}

		@Override
		public void removeLayoutComponent(Component comp)
		{
		}

		@Override
		public void addLayoutComponent(Component comp, Object constraints)
		{
			// Constraints are compared by reference, so only the ImageFolderHeader constants
			// themselves match; an equal string built at runtime is ignored.
			if(constraints == ImageFolderHeader.LEFT)
				left.add(comp);
			else if(constraints == ImageFolderHeader.CENTER)
				center.add(comp);
			else if(constraints == ImageFolderHeader.RIGHT)
				right.add(comp);
		}

		@Override
		public float getLayoutAlignmentX(Container target)
		{
			return 0;
		}

		@Override
		public float getLayoutAlignmentY(Container target)
		{
			return 0;
		}

		@Override
		public void invalidateLayout(Container target)
		{
		}

		@Override
		public Dimension maximumLayoutSize(Container target)
		{
			return new Dimension(0, 0);
		}	
	}
	
	/**
	 * Moves the enclosing header's amount from its value at construction to the target, repainting
	 * on each step.
	 */
	private class HeaderAnimation extends Animation
	{
		private double from;
		private double to;
		
		public HeaderAnimation(double to)
		{
			super(ImageFolderHeader.this, AnimationMonitor.Feature.custom, 100, 10);
			// Capturing from at construction means an animation started mid-way continues from the
			// current width instead of jumping.
			this.from = amount;
			this.to = to;
		}
		
		@Override
		protected void done()
		{
			// Snaps to the exact target so the last drawn width doesn't depend on the last
			// progress value reported.
			amount = to;
			repaint();
		}
		
		@Override
		protected void progress(double progress)
		{
			// Example: from 0.25 to 0.50 at progress 0.4 gives 0.35.
			amount = from + (to - from) * progress;
			repaint();
		}
	}
	
	/**
	 * Fraction of the header width covered by each gradient strip: 0.25 at rest and 0.50 while a
	 * supported drag hovers.
	 */
	private double amount = 0.25;

	public ImageFolderHeader(ImageFolder folder)
	{
		this.setBackground(Color.WHITE);
		this.folder = folder;
		setLayout(new HeaderLayout());
		
		dropTarget = new DropTarget();
		dropTarget.setComponent(this);
		setDropTargetListener(new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde)
			{
				if(!ImageFolder.hasSupportedFlavor(dtde.getTransferable()))
				{
					// Clears the folder's insertion index so a rejected drop leaves no pending
					// position.
					folder.dropIndex = -1;
					dtde.dropComplete(false);
					return;
				}
				
				setHoover(false);
				dtde.acceptDrop(dtde.getDropAction());
				// folder.drop runs with dropIndex at the 0 set by dragOver, so content dropped on
				// the header is placed at the front.
				folder.drop(dtde);
				dtde.dropComplete(true);
				
				folder.validate();
				// Reset only after the folder has handled the drop and revalidated.
				folder.dropIndex = -1;
				repaint();
			}
			
			@Override
			public void dragEnter(DropTargetDragEvent dtde)
			{
				if(!ImageFolder.hasSupportedFlavor(dtde.getTransferable()))
				{
					folder.dropIndex = -1;
					dtde.rejectDrag();
				}
				else
					dragOver(dtde);
			}
			
			@Override
			public void dragExit(DropTargetEvent dte)
			{
				folder.dropIndex = -1;
				setHoover(false);
			}
			
			@Override
			public void dragOver(DropTargetDragEvent dtde)
			{
				if(!ImageFolder.hasSupportedFlavor(dtde.getTransferable()))
				{
					folder.dropIndex = -1;
					dtde.rejectDrag();
					return;
				}
				
				// Every dragOver event calls setHoover(true), and each call starts a fresh
				// animation toward 0.50.
				folder.dropIndex = 0;
				setHoover(true);
			}
		});
	}
	
	/**
	 * A DropTarget holds a single listener; a second registration throws
	 * TooManyListenersException, which is printed while the first listener stays.
	 */
	protected void setDropTargetListener(DropTargetListener dtl)
	{
		try {
			dropTarget.addDropTargetListener(dtl);
		}
		catch (TooManyListenersException e)
		{
			e.printStackTrace();
		}
	}
	
    protected void paintComponent (Graphics g)
    {
       super.paintComponent(g);
       
       // Drawing on a copy keeps the paint changes off the caller's Graphics; the copy is disposed
       // at the end.
       Graphics2D g2D = (Graphics2D) g.create();

       Dimension d = getSize();
       
       // Draws two strips, each 2 pixels high. The right strip covers the last amount of the
       // width, fading from white to light grey at the edge, and the left strip covers the first
       // amount, fading from light grey to white. Example: a width of 200 at 0.25 fills x 150–200
       // and 0–50.
       g2D.setPaint(new GradientPaint((int) ((double) d.width * (1 - amount)), 0, Color.WHITE, d.width, 0, Color.LIGHT_GRAY));
       g2D.fillRect((int) (d.width * (1-amount)), 0, (int) (d.width * amount), 2);
       
       g2D.setPaint(new GradientPaint(0, 0, Color.LIGHT_GRAY, (int) (d.width * amount), 0, Color.WHITE));
       g2D.fillRect(0, 0, (int) (d.width * amount), 2);
       
       g2D.dispose();
    }
    
    public void setHoover(boolean hoover)
    {
    	// true animates toward 0.50 and false back to 0.25.
    	AnimationMonitor.start(new HeaderAnimation(hoover ? 0.50 : 0.25));
    }
}
