/*
 * Shows the choices from a ChoiceHandler as a single column of clickable tiles, each with a
 * centred label, an optional image, and a description that appears only while the mouse is over
 * the tile. setChoiceHandler rebuilds the column: a hidden spacer, one ChoiceControl per choice,
 * then a hidden spacer that takes the remaining height. A click flips the tile's selected flag,
 * then calls the viewer's update, which in radio mode clears every other tile, and then tells the
 * one registered listener the current selection. Each tile asks the viewer for its size, so all
 * tiles come out as large as the largest one.
 */
package renterio;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import renterio.util.GUI;

public class ChoiceViewer extends ColumnGrid 
{
	/**
	 * Supplies the choices and, for each one, its label, description and image. A null from
	 * getImage means the tile draws no image; any other value is passed to GUI.loadImage.
	 */
	public static abstract class ChoiceHandler<T>
	{
		public abstract String getLabel(T object);
		public abstract String getDescription(T object);
		public abstract String getImage(T object);
		public abstract T[] getChoices();
	}
	
	/**
	 * The paint listener draws from the hoover and selected flags and the image, so every change
	 * to a flag is followed by redraw.
	 */
	public static class ChoiceControl extends Canvas
	{
		private CLabel		c;
		private Color		white;
		private Color		hooverColor;
		private Color		selectedColor;
		private Image		pic;
		private boolean		hoover;
		private boolean		selected;
		private Label		description;
		private Object		object;
		private ChoiceHandler	handler;
		private ChoiceViewer	viewer;
		
		/**
		 * Only getSelection does anything: it returns a new snapshot of the viewer's selected
		 * choices at the moment it is called.
		 */
		private class SelectionProvider implements ISelectionProvider
		{
			@Override
			public void addSelectionChangedListener(ISelectionChangedListener listener) 
			{
				
			}

			@Override
			public ISelection getSelection() 
			{
				return new StructuredSelection(viewer.getSelection().toArray());
			}
			
			
			@Override
			public void removeSelectionChangedListener(ISelectionChangedListener listener) 
			{

			}

			@Override
			public void setSelection(ISelection selection)
			{
				
			}
			
		}
		
		/**
		 * A new instance is added to the canvas, the label and the description. Entering any of
		 * them therefore shows the description, and clicking any of them toggles the tile.
		 */
		private class MouseListener extends MouseAdapter implements MouseTrackListener
		{
			@Override
			public void mouseEnter(MouseEvent event) 
			{
				hoover=true;
				description.setVisible(true);

				redraw();
			}

			@Override
			public void mouseExit(MouseEvent event) 
			{
				hoover=false;
				description.setVisible(false);
				
				redraw();
			}
			
			@Override
			public void mouseDown(MouseEvent e)
			{
				// The first click selects the tile. A second click deselects it only outside radio
				// mode, so in radio mode a selected tile stays selected. update runs after the
				// flag is set, so in radio mode the other tiles are already cleared when the
				// listener reads the selection.
				if(!selected)
				{
					selected=true;
					redraw();
					viewer.update(ChoiceControl.this);
					if(viewer.listener!=null)
						viewer.listener.selectionChanged(new SelectionChangedEvent(new SelectionProvider(),new StructuredSelection(viewer.getSelection().toArray())));
				}
				else if(!viewer.isRadio())
				{
					selected=false;
					redraw();
					viewer.update(ChoiceControl.this);
					if(viewer.listener!=null)
						viewer.listener.selectionChanged(new SelectionChangedEvent(new SelectionProvider(),new StructuredSelection(viewer.getSelection().toArray())));
				}
			}

			@Override
			public void mouseHover(MouseEvent event) 
			{

			}
		}
		
		/**
		 * SWT.DOUBLE_BUFFERED is added to whatever style the caller passes.
		 */
		public ChoiceControl(Composite parent, int style)
		{
			super(parent,style | SWT.DOUBLE_BUFFERED);
			
			addPaintListener(new PaintListener()
			{
				@Override
				public void paintControl(PaintEvent e) 
				{
					// An alpha of 90 out of 255 makes the border and image partly transparent. The
					// border is inset 60 pixels on each side: a tile 400 wide gets a rectangle
					// from x=60 to x=340. The image sits at (65,5), just inside it. When a tile is
					// both hovered and selected, the selected colour is painted last and ends up
					// on top.
					e.gc.setAlpha(90);
					e.gc.setLineWidth(2);
					
					if(hoover)
					{
						e.gc.setForeground(hooverColor);
						
						if(pic!=null)
						{
							e.gc.drawImage(pic,65,5);
						}
						
						e.gc.drawRectangle(60, 1, getBounds().width-120,getBounds().height-2);
					}
					
					if(selected)
					{
						e.gc.setForeground(selectedColor);
						
						if(pic!=null)
						{
							e.gc.drawImage(pic,65,5);
						}
						
						e.gc.drawRectangle(60, 1, getBounds().width-120,getBounds().height-2);
					}
				}
				
			});
			
			white=GUI.SWTColor(SWT.COLOR_WHITE);
			hooverColor=GUI.SWTColor(new RGB(255,200,0));
			selectedColor=GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
			setBackground(white);
		
			GUI.disposer(this, white);
			
			setLayout(new GridLayout(1,false));
			
			addMouseTrackListener(new MouseListener());
			addMouseListener(new MouseListener());
		}
		
		/**
		 * Creates the label and description children, so each tile is given one choice, once,
		 * right after it is built. Setting the viewer here is what switches computeSize over to
		 * the shared size.
		 */
		public <T> void setChoice(T object,ChoiceHandler<T> handler,ChoiceViewer viewer)
		{
			this.object=object;
			this.handler=handler;
			this.viewer=viewer;
			
			String name=handler.getLabel(object);
			String text=handler.getDescription(object);
			
			if(handler.getImage(object)!=null)
			{
				pic=GUI.loadImage(handler.getImage(object),true);
				GUI.disposer(this, pic);
			}
			
			c=new CLabel(this,SWT.CENTER);
			c.setBackground(white);
			GUI.setMedium(c);
			c.setText(name);
			c.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
			c.addMouseTrackListener(new MouseListener());
			c.addMouseListener(new MouseListener());
			GridData data=new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
			c.setLayoutData(data);
			
			description=new Label(this,SWT.WRAP);
			description.setText(text);
			description.setBackground(white);
			description.setVisible(false);
			GUI.setSmall(description);
			description.addMouseListener(new MouseListener());
			description.addMouseTrackListener(new MouseListener());
			data=new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
			// The description is indented past the image area when there is one: 70 pixels with no
			// image and 110 with one. Its wrap width drops from 190 to 145 to make up for it.
			data.horizontalIndent=(pic==null) ? 70 : 110;
			
			data.widthHint=(pic==null) ? 190 : 145;
			description.setLayoutData(data);
		}
		
		public Object getChoice()
		{
			return object;
		}
		
		/**
		 * Once setChoice has run, the size comes from the viewer's largest tile instead of this
		 * tile's own content.
		 */
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) 
		{
			if(viewer==null)
				return super.computeSize(wHint, hHint, changed);
			else
				return viewer.computeChoiceSize(wHint, hHint);
		}
		
		@Override
		public Point computeSize(int wHint, int hHint) 
		{
			if(viewer==null)
				return super.computeSize(wHint, hHint);
			else
				return computeSize(wHint, hHint, false);
		}
		
		/**
		 * Calls the superclass directly and skips the override above. computeChoiceSize calls this
		 * for every tile, and going through computeSize would send it straight back to
		 * computeChoiceSize without end.
		 */
		public Point getPrefferedSize(int wHint, int hHint)
		{
			return super.computeSize(wHint, hHint,false);
		}
	}

	/**
	 * Set from the SWT.RADIO bit of the style in the constructor.
	 */
	private boolean 						radio=false;
	private ChoiceHandler<? extends Object>	handler;
	private List<ChoiceControl>s=new ArrayList<ChoiceControl>();
	/**
	 * Only one listener is kept; each call to addSelectionChangedHandler replaces the last one.
	 */
	private ISelectionChangedListener		listener;
	
	public ChoiceViewer(Composite parent, int style) 
	{
		super(parent, style);
		radio=(style & SWT.RADIO)==SWT.RADIO;
		GUI.highlight(this);
	}
	
	/**
	 * Width and height are maximised separately: tiles of 300x80 and 250x120 give 300x120. With no
	 * tiles the result is 0x0.
	 */
	public Point computeChoiceSize(int wHint, int hHint)
	{
		int height=0;
		int width=0;
		
		for(ChoiceControl cc:s)
		{
			Point ps=cc.getPrefferedSize(wHint, hHint);
	
			height=Math.max(height, ps.y);
			width=Math.max(width, ps.x);
		}
		
		return new Point(width,height);
	}
	
	/**
	 * clear disposes every child, including the old tiles and spacers, before the new ones are
	 * built. The top spacer uses the heightHint overload with 15 pixels. The bottom spacer grabs
	 * vertical space, which keeps the tiles packed at the top.
	 */
	public <T> void setChoiceHandler(ChoiceHandler<T> handler)
	{
		this.handler=handler;
	
		clear();
		
		// invisible spacer rows above and below the choices
		createControl(CLabel.class, SWT.NONE,false,15).setVisible(false);
		
		s.clear();
		
		for(T object : handler.getChoices())
		{
			ChoiceControl sc=createControl(ChoiceControl.class, SWT.NONE,false);
			sc.setChoice(object, handler, this);
			s.add(sc);
		}
		
		createControl(CLabel.class, SWT.NONE,true).setVisible(false);
	}

	/**
	 * Only ever sets flags to true. It clears no other tile, even in radio mode, and does not
	 * notify the listener. Matching calls equals on each passed object, so a null element throws
	 * NullPointerException.
	 */
	public <T> void setSelection(T...selection)
	{
		for(ChoiceControl sc : s)
		{
			for(Object object : selection)
			{
				if(object.equals(sc.getChoice()))
				{
					sc.selected=true;
					sc.redraw();
				}
			}
		}
	}
	
	/**
	 * Choices are returned in tile order, cast without a check to the type the caller asks for.
	 */
	public <T> List<T> getSelection()
	{
		List<T>objects=new ArrayList<T>();
		
		for(ChoiceControl sc : s)
		{
			if(sc.selected)
				objects.add((T) sc.getChoice());
		}
		
		return objects;
	}
	
	/**
	 * Returns the first selected choice in tile order, or null when nothing is selected.
	 */
	public <T> T getSelected()
	{
		List<T> selects=new ArrayList<T>();
		
		for(ChoiceControl sc : s)
		{
			if(sc.selected)
				return (T) sc.getChoice();
		}
		
		return null;
	}
	
	public boolean isRadio()
	{
		return radio;
	}
	
	/**
	 * Outside radio mode this does nothing. In radio mode it clears and repaints every tile except
	 * the one passed in.
	 */
	public void update(ChoiceControl choiceControl)
	{
		if(radio)
		{
			for(ChoiceControl sc: s)
			{
				if(sc!=choiceControl)
				{
					sc.selected=false;
					sc.redraw();
				}
			}
		}
	}

	public void addSelectionChangedHandler(ISelectionChangedListener listener)
	{
		this.listener=listener;
	}
}
