/*
 * A composite that stacks children in a single GridLayout column and builds them by reflection
 * through their (Composite, int) constructor. Each factory method gives the new child a GridData
 * that fills horizontally and, when asked, fills vertically too. Most of them turn redraw off
 * while building and call pack afterwards if setPack(true) was used. The margin and spacing
 * setters all change one shared GridLayout, and the changes show at the next layout.
 */
package renterio;

import common.log.Logga;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.main.HeaderComposite;

public class ColumnGrid extends Composite
{
	/**
	 * The same instance installed in the constructor. The setters below change its fields in
	 * place.
	 */
	private GridLayout	layout;
	private boolean		shouldPack=false;
	int layoutCount;
	
	public ColumnGrid(Composite parent, int style) 
	{
		super(parent, style);
		layout=new GridLayout();
		layout.numColumns=1;
		layout.verticalSpacing=6;
		setLayout(layout);
	}

	public void setPack(boolean pack)
	{
		this.shouldPack=pack;
	}
	
	public void removeSpacing()
	{
		layout.verticalSpacing=0;
	}

	public void removeMargins()
	{
		layout.marginBottom=0;
		layout.marginTop=0;
		layout.marginLeft=0;
		layout.marginRight=0;
		layout.marginHeight=0;
		layout.marginWidth=0;
	}
	
	public void removeTopMargins()
	{
		layout.marginTop=0;
	}

	public void setSpacing(int spacing)
	{
		layout.verticalSpacing=spacing;
	}
	
	/**
	 * Unlike the other factory methods, this one leaves redraw on while the child is created.
	 */
	public <T extends Control> T createControl(final Class<T> control,int type,boolean grabVertical)
	{
		T c=create(control,type);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | (grabVertical ? GridData.FILL_VERTICAL : SWT.NONE)));
	
		if(shouldPack)
			pack();
		
		return c;
	}

	/**
	 * Puts the new control inside a horizontally scrolling ScrolledComposite, which is what
	 * receives the GridData. A HeaderComposite is told this grid is its layout ancestor. The
	 * dispose listener removes the wrapper as soon as its content is disposed, so no empty
	 * scroller stays behind in the column.
	 */
	public <T extends Control> T createScrolledControl(final Class<T> control,int type,boolean grabVertical)
	{
		setRedraw(false);
		
		final ScrolledComposite composite=new ScrolledComposite(this,SWT.H_SCROLL);
		
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | (grabVertical ? GridData.FILL_VERTICAL : SWT.NONE)));
		
		T c=create(control,type,composite);
		
		composite.setContent(c);
		
		if(c instanceof HeaderComposite)
			((HeaderComposite)c).setLayoutAncestor(this);
		
		if(shouldPack)
			pack();
		
		c.addDisposeListener(new DisposeListener() 
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				if(!composite.isDisposed())
					composite.dispose();
			}
		});
		
		setRedraw(true);
		return c;
	}

	/**
	 * The align bits are ORed onto FILL_HORIZONTAL, for example GridData.VERTICAL_ALIGN_CENTER.
	 */
	public <T extends Control> T createControl(final Class<T> control,int type,int align)
	{
		setRedraw(false);
		T c=create(control,type);

		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | align));
	
		if(shouldPack)
			pack();
		
		setRedraw(true);
		return c;
	}
	
	/**
	 * With center true the control grabs the row but is centred rather than stretched, so it keeps
	 * its preferred width.
	 */
	public <T extends Control> T createControl(final Class<T> control,int type,boolean grabVertical, boolean center)
	{
		setRedraw(false);
		T c=create(control,type);
   
 		c.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | (center ? GridData.HORIZONTAL_ALIGN_CENTER : GridData.HORIZONTAL_ALIGN_FILL) | (grabVertical ? GridData.FILL_VERTICAL : SWT.NONE)));

		if(shouldPack)
			pack();
		
		setRedraw(true);
		return c;
	}
	
	/**
	 * A CheckboxTableViewer is built through newCheckList; any other viewer class goes through the
	 * reflective constructor. The layout data goes on the viewer's control, not on the viewer.
	 */
	public <T extends Viewer> T createViewer(final Class<T> control,int type,boolean grabVertical)
	{
		setRedraw(false);
		
		T c;
	
		if(control==CheckboxTableViewer.class)
			c=(T) CheckboxTableViewer.newCheckList(this, type);
		else	
			c=create(control,type);

		c.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | (grabVertical ? GridData.FILL_VERTICAL : SWT.NONE)));
	
		if(shouldPack)
			pack();
		
		setRedraw(true);
		return c;
	}
	
	/**
	 * heightHint fixes the preferred height; ChoiceViewer uses this with 15 for its top spacer.
	 */
	public <T extends Control> T createControl(final Class<T> control,int type,boolean grabVertical, int heightHint)
	{
		setRedraw(false);
		
		T c=create(control,type);
	
		GridData d=new GridData(GridData.FILL_HORIZONTAL | (grabVertical ? GridData.FILL_VERTICAL : SWT.NONE));
		d.heightHint=heightHint;
		c.setLayoutData(d);
	
		if(shouldPack)
			pack();
		
		setRedraw(true);
		
		return c;
	}
	
	public <T extends Viewer> T createViewer(Class<T> control,int type,boolean grabVertical, int heightHint)
	{
		setRedraw(false);
	
		T c=create(control,type);
	
		GridData d=new GridData(GridData.FILL_HORIZONTAL | (grabVertical ? GridData.FILL_VERTICAL : SWT.NONE));
		d.heightHint=heightHint;
		c.getControl().setLayoutData(d);
	
		if(shouldPack)
			pack();
		
		setRedraw(true);
		
		return c;
	}
	
	// Instantiates the class through its (Composite, int) constructor
	private <T> T create(Class<T> control,int type)
	{
		// Creating into a disposed grid fails at once with a RuntimeException. When a reflective
		// step fails, the exception goes to Logga and the method returns null.
		if(isDisposed())
			throw new RuntimeException("This columngrid is disposed, can't create controls in it!");
	
		try 
		{
			Constructor<T> ct = control.getConstructor(Composite.class, Integer.TYPE);
		
			T c=ct.newInstance(this,type);

			if(c instanceof Hyperlink)
				((Hyperlink)c).setText("");
			
			return c;
		} 
		catch (SecurityException e)
		{
			Logga.Crash(e);
		} 
		catch (NoSuchMethodException e) 
		{
			Logga.Crash(e);
		} 
		catch (IllegalArgumentException e)
		{
			Logga.Crash(e);
		} 
		catch (InstantiationException e) 
		{
			Logga.Crash(e);
		} 
		catch (IllegalAccessException e) 
		{
			Logga.Crash(e);
		} 
		catch (InvocationTargetException e)
		{
			// Failures thrown inside the constructor are also printed to standard error and
			// reported through Logga.noMail().
			e.printStackTrace();
			Logga.noMail().crash(e);
		}

		return null;
	}
	
	/**
	 * Like the method above, but the parent is the given scrolled composite and there is no
	 * Hyperlink handling.
	 */
	private <T> T create(Class<T> control,int type,ScrolledComposite parent)
	{
		if(isDisposed())
			throw new RuntimeException("This columngrid is disposed, can't create controls in it!");
	
		try 
		{
			Constructor<T> ct = control.getConstructor(Composite.class, Integer.TYPE);
		
			T c=ct.newInstance(parent,type);

			return c;
		} 
		catch (SecurityException e)
		{
			Logga.Crash(e);
		} 
		catch (NoSuchMethodException e) 
		{
			Logga.Crash(e);
		} 
		catch (IllegalArgumentException e)
		{
			Logga.Crash(e);
		} 
		catch (InstantiationException e) 
		{
			Logga.Crash(e);
		} 
		catch (IllegalAccessException e) 
		{
			Logga.Crash(e);
		} 
		catch (InvocationTargetException e)
		{
			Logga.Crash(e);
		}

		return null;
	}
	
	@Override
	public void setBackground(Color color)
	{
		setBackground(color,true);
	}
	
	/**
	 * With updateChildren set, the colour is copied to direct children only. Because the
	 * one-argument override passes true, a plain setBackground call always reaches them.
	 */
	public void setBackground(Color color,boolean updateChildren)
	{
		super.setBackground(color);
		
		if(updateChildren)
		{
			for(Control c : getChildren())
				c.setBackground(color);
		}
	}
	
	/**
	 * SWT getChildren returns a new array, so disposing inside the loop skips no child.
	 */
	public void disposeChildren()
	{
		for(Control c : getChildren())
			c.dispose();
	}
	
	public void clear()
	{
		for(Control c : getChildren())
			c.dispose();
	}
	
	public void setMargin(int margin)
	{
		layout.marginBottom=margin;
		layout.marginTop=margin;
		layout.marginLeft=margin;
		layout.marginRight=margin;
	}
	
	public void setHorizontalMargin(int margin) 
	{
		layout.marginLeft=margin;
		layout.marginRight=margin;
	}

	/**
	 * GridLayout adds marginWidth to both marginLeft and marginRight. Zeroing it makes the right
	 * margin exactly the given value, but it also takes marginWidth off the left side.
	 */
	public void setMarginRight(int margin)
	{
		layout.marginRight=margin;
		layout.marginWidth=0;
		setLayout(layout);
	}

	/**
	 * Counts a child only if it is both enabled and visible. ChoiceViewer's hidden spacers, for
	 * example, are not counted.
	 */
	public int getVisibleCount() 
	{
		int count=0;
		
		for(Control c : getChildren())
		{
			if(c.isEnabled() && c.isVisible())
				count++;
		}
		
		return count;
	}

	public void setMarginTop(int topMargin) 
	{
		layout.marginTop=topMargin;
		setLayout(layout);
	}

	@Override
	public void layout()
	{
		super.layout();
	}

	@Override
	public void pack()
	{
		super.pack();
	}
}
