/*
 * Binds a combo to one post setting that holds an entity id. On refresh it selects a GhostEntity
 * with the stored id, or the default object or nothing when the id is 0. A user selection writes
 * the chosen entity's id back, and the default or an empty selection is stored as 0. Post,
 * manager, key and the refresh scheduling come from PostValueFrame.
 */
package renterio.providers.content.posts;

import modules.common.iface.Entity;
import modules.common.impl.GhostEntity;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionChangedListener;
import renterio.SyncRunnable;

public class PostValueEntityCombo extends PostValueFrame
{
	
	private volatile boolean updating = false;
	
	private class SelectionChangedListenerImpl extends SelectionChangedListener<Object>
	{
		
		@Override
		public void selectionChanged(final Object object)
		{
			
			if (updating)
			{
				
				return;
				
			}
			
			final int id;
			
			// Picking the default object counts the same as clearing: both are stored as id 0.
			if (object != null
					&& object != def)
			{
				
				final Entity entity = (Entity) object;
				id = entity.getId();
				
			}
			else
			{
				
				id = 0;
				
			}
			
			// Writes only when the id differs from the stored one, so re-selecting the current
			// entry makes no change.
			if (post != null
					&& pvm.getSetting(key, post).getInt() != id)
			{
				
				pvm.change(key, post, "" + id);
				
			}
			
		}
		
	}
	
	private ComboViewer combo;
	
	/**
	 * Shown when the stored id is 0; set through setDefaultValue.
	 */
	private Object def;
	
	public PostValueEntityCombo(final Composite parent,
			final int style)
	{
		
		super(parent, SWT.NONE);
		
		combo = new ComboViewer(this, style);
		
		combo.getControl().setEnabled(false);
		
		combo.addSelectionChangedListener(new SelectionChangedListenerImpl());
		
	}
	
	public void setDefaultValue(final Object object)
	{
		
		def = object;
		
	}
	
	@Override
	public void doRefresh()
	{
		
		// Returns before the flag is set, so a disposed combo leaves updating false.
		if (combo.getControl().isDisposed())
		{
			
			return;
			
		}
		
		updating = true;
		
		if (post != null)
		{
			
			// The id is read on the calling thread, before the UI runnable runs.
			final int id = pvm.getSetting(key, post).getInt();
			
			new SyncRunnable()
			{
				
				@Override
				public Object run()
				{
					
					if (combo.getControl().isDisposed())
					{
						
						return null;
						
					}
					
					combo.getControl().setEnabled(true);
					
					if (id != 0)
					{
						
						// Only the id is known here, so the combo finds the item only if its
						// entries compare equal to a GhostEntity with that id.
						combo.setSelection(new StructuredSelection(new GhostEntity(id)));
						
					}
					else
					{
						
						if (def != null)
						{
							
							combo.setSelection(new StructuredSelection(def));
							
						}
						else
						{
							
							combo.setSelection(new StructuredSelection());
							
						}
						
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
	
	/**
	 * Filters limit which input elements the combo shows; they do not change the stored setting.
	 */
	public void addFilter(final ViewerFilter viewerFilter)
	{
		
		combo.addFilter(viewerFilter);
		
	}
	
}
