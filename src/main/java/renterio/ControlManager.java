/*
 * Keeps one control per data item in a HashMap, kept in step with a query watcher through the
 * listener from getItemProviderListener. Added items get a control from the subclass's
 * createControl. Changed items are passed to updateControl, which does nothing by default. Removed
 * items leave the map and go to removeControl, which disposes the control by default.
 */
package renterio;

import db.QueryWatcherListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Control;

public abstract class ControlManager<T,C extends Control>
{
	private Map<T,C>		controls=new HashMap<T,C>();
	
	public abstract C createControl(T t);

	public void updateControl(T t, C c)
	{
	
	}

	public void removeControl(T t, C c)
	{
		c.dispose();
	}

	public <T2> QueryWatcherListener<T2> getItemProviderListener()
	{
		return (new QueryWatcherListener<T2>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void handleAdded(List<T2> added)
			{
				for(T2 t2 : added)
				{
					try
					{
						T t=(T) t2;

						// An item added twice maps to its latest control.
						controls.put(t,createControl(t));
					}
					catch(ClassCastException e)
					{

					}
				}
			}

			@Override
			@SuppressWarnings("unchecked")
			public void handleChanged(List<T2> changed)
			{
				for(T2 t2 : changed)
				{
					try
					{
						T t=(T) t2;

						updateControl(t,controls.get(t));
					}
					catch(ClassCastException e)
					{

					}
				}
			}

			@Override
			@SuppressWarnings("unchecked")
			public void handleRemoved(List<T2> removed)
			{
				for(T2 t2 : removed)
				{
					try
					{
						T t=(T) t2;
						
						// For an item that was never added, controls.remove returns null, and that
						// null is what removeControl receives.
						removeControl(t,controls.remove(t));
					}
					catch(ClassCastException e)
					{

					}
				}
			}
		});
	}
}
