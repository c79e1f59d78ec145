/*
 * Binds a combo of enum constants to a post setting that stores the constant's name. On refresh
 * the stored string is parsed with Enum.valueOf on the default's class, and the default is used if
 * that fails. A user choice is written as name(). A null choice is written as "", and so is a
 * choice of the default unless useDef is true.
 */
package renterio.providers.content.posts;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionChangedListener;
import renterio.SyncRunnable;

public class PostValueEnumCombo extends PostValueFrame
{
	
	private volatile boolean updating = false;
	
	private class SelectionChangedListenerImpl extends SelectionChangedListener<Enum<?>>
	{
		
		@Override
		public void selectionChanged(final Enum<?> object)
		{
			
			if (updating)
			{
				
				return;
				
			}
			
			final String name;
			
			// Example: with def X and useDef false, picking X stores ""; with useDef true it
			// stores "X".
			if (object != null
					&& (object != def
							|| useDef))
			{
				
				name = object.name();
				
			}
			else
			{
				
				name = "";
				
			}
			
			// Writes only when the name differs from the stored string.
			if (post != null
					&& !pvm.getSetting(key, post).get().equals(name))
			{
				
				pvm.change(key, post, name);
				
			}
			
		}
		
	};
	
	private ComboViewer combo;
	
	private Enum<?> def;
	
	private boolean useDef;
	
	public PostValueEnumCombo(final Composite parent,
			final int style)
	{
		
		super(parent, SWT.NONE);
		
		combo = new ComboViewer(this, style);
		
		combo.getControl().setEnabled(false);
		
		combo.addSelectionChangedListener(new SelectionChangedListenerImpl());
		
	}
	
	/**
	 * def supplies the enum class used for parsing, so it should be set before a post is set.
	 */
	public void setDefault(final Enum<?> def,
			final boolean useDef)
	{
		
		this.def = def;
		this.useDef = useDef;
		
	}
	
	@Override
	public void doRefresh()
	{
		
		if (combo.getControl().isDisposed())
		{
			
			return;
			
		}
		
		updating = true;
		
		if (post != null)
		{
			
			final String value = pvm.getSetting(key, post).get();
			
			new SyncRunnable()
			{
				
				@Override
				public Object run()
				{
					
					if (combo.getControl().isDisposed())
					{
						
						return null;
						
					}
					
					Enum<?> ennum = null;
					
					try
					{
						
						// An empty or unknown name throws, and the catch falls back to def; e.g.
						// stored "" with def X selects X. If def is null, getClass throws inside
						// the try and ennum stays null, so nothing is selected.
						ennum = Enum.valueOf(def.getClass(), value);
						
					}
					catch (final Exception e)
					{
						
						ennum = def;
						
					}
					
					combo.getControl().setEnabled(true);
					
					if (ennum != null)
					{
						
						combo.setSelection(new StructuredSelection(ennum));
						
					}
					else
					{
						
						combo.setSelection(new StructuredSelection());
						
					}
					
					return null;
					
				}
				
			}.start();
			
		}
		else
		{
			
			new SyncRunnable()
			{
				
				@Override
				public Object run()
				{
					
					if (combo.getControl().isDisposed())
					{
						
						return null;
						
					}
					
					combo.getControl().setEnabled(false);
					
					combo.setSelection(new StructuredSelection());
					
					return null;
					
				}
				
			}.start();
			
		}
		
		updating = false;
		
	}
	
	public ComboViewer getCombo()
	{
		
		return combo;
		
	}
	
}
