/*
 * Binds a combo viewer of strings to one setting of the current post. Refresh reads the stored
 * value from the inherited pvm and selects it in the combo, and a user selection writes the chosen
 * string back through pvm.change. The updating flag keeps the selection listener quiet while
 * refresh itself sets the selection, so that selection is not saved as an edit. With no post the
 * combo is disabled and cleared.
 */
package renterio.providers.content.posts;

import common.Util;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.util.GUI;

public class PostValueObjectCombo extends PostValueFrame
{
	private class SelectionChangedListenerImpl extends SelectionChangedListener<String>
	{
		@Override
		public void selectionChanged(final String object)
		{
			if(updating) return;
			
			// An empty selection is stored as the default given to setDefault, which may itself be
			// null if setDefault was never called.
			final String value = object == null ? def : object;
			
			// The change is sent only when the value differs from the stored one, so picking the
			// item that is already stored does not register a change.
			if(post != null && !pvm.getSetting(key, post).get().equals(value))
				pvm.change(key, post, value);
		}
	}
	
	private volatile boolean updating = false;
	private ComboViewer combo;
	private String def;
	
	public PostValueObjectCombo(final Composite c, final int type)
	{
		super(c, SWT.NONE);
		
		combo = new ComboViewer(this, type);
		// Starts disabled; doRefresh enables it once a post is present.
		combo.getControl().setEnabled(false);
		final SelectionChangedListenerImpl selChList = new SelectionChangedListenerImpl();
		combo.addSelectionChangedListener(selChList);
	}
	
	public void setDefault(final String def)
	{
		this.def = def;
	}
	
	@Override
	public void doRefresh()
	{
		if(combo.getControl().isDisposed()) return;
		
		// Raised before any selection is set, so the listener ignores selections made by this
		// refresh instead of treating them as edits.
		updating = true;
		if(post != null)
		{
			final String value = pvm.getSetting(key, post).get();
			
			new SyncRunnable()
			{
				@Override
				public Object run()
				{
					if(combo.getControl().isDisposed()) return null;
					
					combo.getControl().setEnabled(true);
					if(value != null)
					{
						combo.setSelection(new StructuredSelection(value));
						
						// Si el valor no está en la lista, se deja sin selección
						final String selitem = (String) GUI.getFirstElement(combo.getSelection());
						if(!Util.equals(selitem, value))
							combo.setSelection(new StructuredSelection());
					}
					else
					{
						// With no stored value the default is shown instead, or nothing if no
						// default was set.
						if(def != null)
							combo.setSelection(new StructuredSelection(def));
						else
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
					if(combo.getControl().isDisposed()) return null;
					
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
