/*
 * Shows a combo for choosing one numbered place inside one of several Dorms entries, or a "no
 * room" entry, and stores the choice as two post settings: the Dorms id and the place index.
 * setDorms builds the list of entries, and setPost or refresh push the stored settings into the
 * combo through a SyncRunnable. The selection listener writes user choices back through the
 * PostValueManager. setManager and setKey must come before a post is set, because refresh reads
 * pvm, dormsKey and indexKey right away.
 */
package renterio.providers.content.posts;

import common.FieldObject;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.lodging.iface.Dorms;
import modules.lodging.impl.DormsImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.providers.content.CollectionContentProvider;

public class PostValueDormsCombo extends RowGrid implements PostValueControl
{
	
	/**
	 * Set to true for the span of doRefresh; while it is true the listener returns early, so
	 * selections made by refresh are not written back.
	 */
	private volatile boolean updating = false;
	
	/**
	 * Sentinel entry placed first in the list; the listener tests for it by identity (==), so only
	 * this exact constant means "no room".
	 */
	private static final String NO_DORM = common.T.T("-- No room -- ");
	
	/**
	 * One selectable place: a Dorms entity plus a 1-based index within it.
	 */
	private static class SingleDorm extends FieldObject
	{
		
		public Dorms dorm;
		
		public int index;
		
		public SingleDorm(final Dorms dorms,
				final int index)
		{
			
			this.dorm = dorms;
			this.index = index;
			
		}
		
		/**
		 * Loads the Dorms by id through EntityFactory; used to rebuild the stored choice from the
		 * two settings.
		 */
		public SingleDorm(final int dormsID,
				final int index)
		{
			
			this(EntityFactory.get(dormsID, DormsImpl.class), index);
			
		}
		
		@Override
		public String toString()
		{
			
			// Label is the lodging name, " - ", then the dorm's label for this index.
			return (dorm.getLodging().getName().get("name") + " - " + dorm.getLabel(index));
			
		}
		
	}
	
	private class SelectionChangedListenerImpl extends SelectionChangedListener
	{
		
		@Override
		public void selectionChanged(final Object value)
		{
			
			if (updating)
			{
				
				return;
				
			}
			
			// A null selection writes nothing, so clearing the combo leaves the settings
			// unchanged.
			if (value != null)
			{
				
				if (value == NO_DORM)
				{
					
					// "No room" clears both settings by writing null to each.
					pvm.change(dormsKey, post, null);
					pvm.change(indexKey, post, null);
					
				}
				else
				{
					
					final SingleDorm singleDorm = (SingleDorm) value;
					
					// Reads the stored pair so an unchanged choice is not written again; e.g.
					// stored id 12 and index 3, with the user picking that same place, makes no
					// change calls.
					final int dormsID = Util.toInt(pvm.getSetting(dormsKey, post).get());
					final int dormsIndex = Util.toInt(pvm.getSetting(indexKey, post).get());
					
					final SingleDorm currentDorms = new SingleDorm(dormsID, dormsIndex);
					
					if (post != null
							&& !currentDorms.equals(singleDorm))
					{
						
						// Both values are stored as strings, the id before the index.
						pvm.change(dormsKey, post, "" + singleDorm.dorm.getId());
						pvm.change(indexKey, post, "" + singleDorm.index);
						
					}
					
				}
				
			}
			
		}
		
	}
	
	private ComboViewer combo;
	
	private PostValueManager pvm;
	
	private PostValueManager.PostTemplate post;
	
	private PostValueManager.PostValueKey dormsKey, indexKey;
	
	public PostValueDormsCombo(final Composite parent,
			final int borderStyle)
	{
		
		super(parent, SWT.NONE);
		
		combo = createViewer(ComboViewer.class, borderStyle, true);
		
		combo.getControl().setEnabled(false);
		
	}
	
	/**
	 * Expands each Dorms into getDorms() entries with indices from 1 to that count; e.g. two Dorms
	 * with 2 and 1 places give NO_DORM, A-1, A-2, B-1. Every call also adds one more listener to
	 * the combo.
	 */
	public void setDorms(final List<Dorms> dorms)
	{
		
		final List<Object> dormsList = new ArrayList<Object>();
		
		for (final Dorms dorm : dorms)
		{
			
			for (int dormsIndex = 1; dormsIndex <= dorm.getDorms(); dormsIndex++)
			{
				
				dormsList.add(new SingleDorm(dorm, dormsIndex));
				
			}
			
		}
		
		// Inserted at position 0 after the loop, so "no room" is always the first entry.
		dormsList.add(0, NO_DORM);
		
		combo.addSelectionChangedListener(new SelectionChangedListenerImpl());
		
		combo.setContentProvider(new CollectionContentProvider());
		
		combo.setInput(dormsList);
		
	}
	
	/**
	 * Reads the settings on the calling thread, then hands the widget work to a SyncRunnable that
	 * checks for disposal first.
	 */
	public void doRefresh()
	{
		
		updating = true;
		
		if (post != null)
		{
			
			final int dormsID = Util.toInt(pvm.getSetting(dormsKey, post).get());
			final int dormsIndex = Util.toInt(pvm.getSetting(indexKey, post).get());
			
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
					
					// A stored id of 0 selects the NO_DORM entry. Any other id selects a freshly
					// built SingleDorm, so JFace must find it through equals, not identity.
					if (dormsID != 0)
					{
						
						final SingleDorm dorms = new SingleDorm(dormsID, dormsIndex);
						
						combo.setSelection(new StructuredSelection(dorms));
						
					}
					else
					{
						
						combo.setSelection(new StructuredSelection(NO_DORM));
						
					}
					
					return null;
					
				}
				
			}.start();
			
		}
		else
		{
			
			// With no post set, the combo is disabled and its selection emptied.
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
	
	@Override
	public void setPost(final PostValueManager.PostTemplate post)
	{
		
		this.post = post;
		
		refresh();
		
	}
	
	public void setKey(final Enum<?> dormsKey,
			final Enum<?> indexKey)
	{
		
		this.dormsKey = PostValueManager.PostValueKey.make(dormsKey);
		this.indexKey = PostValueManager.PostValueKey.make(indexKey);
		
	}
	
	@Override
	public void setManager(final PostValueManager pvm)
	{
		
		this.pvm = pvm;
		
	}
	
	@Override
	public void refresh()
	{
		
		doRefresh();
		
	}
	
	/**
	 * updateControl is ignored; both refresh overloads run the same full doRefresh.
	 */
	@Override
	public void refresh(final boolean updateControl)
	{
		
		doRefresh();
		
	}
	
	@Override
	public void addControlDisposeListener(final DisposeListener disposeListener)
	{
		
		combo.getControl().addDisposeListener(disposeListener);
		
	}
}
