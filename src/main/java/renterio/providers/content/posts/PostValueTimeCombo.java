/*
 * Binds a combo to a timestamp setting of the current post, stored as a string of milliseconds,
 * and lets the user change its hour, its minute or its day. The TIME, TIME_MINUTE and DATE bits
 * given to the constructor choose the mode. setSpan then fills an hour or minute range, or setDays
 * fills a list of days, and each also registers the matching listener, so one of them must be
 * called before the combo can write anything. doRefresh maps the stored millis onto a combo entry,
 * and the updating flag keeps the listeners from writing that selection back.
 */
package renterio.providers.content.posts;

import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.cup.iface.EditionDay;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class PostValueTimeCombo extends PostValueFrame
{
	private class SelectionChangedListenerTime extends SelectionChangedListener<Integer>
	{
		@Override
		public void selectionChanged(final Integer value)
		{
			if(updating) return;
			
			if(value != null)
			{
				// Only the chosen field of the stored timestamp is replaced; for example, a stored
				// 10:30 with 14 picked in hour mode becomes 14:30 on the same day.
				long current = Util.toLong(pvm.getSetting(key, post).get());
				Calendar c = Util.createFromMillis(current);
				
				if(time) c.set(Calendar.HOUR_OF_DAY, value);
				// If both time bits are set, the picked number becomes both the hour and the
				// minute.
				if(time_minute) c.set(Calendar.MINUTE, value);
				
				if(post != null && !pvm.getSetting(key, post).get().equals("" + c.getTimeInMillis()))
				{
					pvm.change(key, post, "" + c.getTimeInMillis());
				}
			}
		}
	}
	
	private class SelectionChangedListenerDate extends SelectionChangedListener<Calendar>
	{
		@Override
		public void selectionChanged(final Calendar value)
		{
			if(updating) return;
			
			if(value != null)
			{
				long current = Util.toLong(pvm.getSetting(key, post).get());
				Calendar c = Util.createFromMillis(current);	
				// Cloned so that setting the hour does not alter the day object held in the
				// combo's list.
				Calendar select = (Calendar) value.clone();
				
				// The stored hour carries over onto the chosen day, while the rest of the day
				// entry stays as it was.
				if(!time && !time_minute) select.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
				
				if(post != null && !pvm.getSetting(key, post).get().equals("" + select.getTimeInMillis()))
				{
					pvm.change(key, post, "" + select.getTimeInMillis());
				}
				
			}
		}
	}
	
	public static final int TIME = 1;
	public static final int DATE = 2;
	public static final int TIME_MINUTE = 4;
	
	private volatile boolean updating = false;
	private ComboViewer combo;
	private boolean time;
	private boolean time_minute;
	
	public PostValueTimeCombo(final Composite c, final int type)
	{
		super(c, SWT.NONE);
		
		// The same int is also passed on as the combo's style below.
		if((type & TIME) == TIME) time = true;
		if((type & TIME_MINUTE) == TIME_MINUTE) time_minute = true;
		
		combo = new ComboViewer(this, type);
		combo.getControl().setEnabled(false);
	}
	
	public void setSpan(final int span_from, final int span_to)
	{
		// Has no effect in day mode, which leaves the combo without a listener or content.
		if (time || time_minute)
        {
            final SelectionChangedListenerTime selChList = new SelectionChangedListenerTime();
            combo.addSelectionChangedListener(selChList);
            combo.setContentProvider(new NumberContentProvider());
            combo.setInput(new Integer[]{span_from, span_to});
        }
    }
	
	public void setDays(final EditionDay from, final EditionDay to)
	{
		if(!time && !time_minute)
		{
			final SelectionChangedListenerDate selChList = new SelectionChangedListenerDate();
			combo.addSelectionChangedListener(selChList);
			combo.setContentProvider(new ListContentProvider());
			
			combo.setLabelProvider(new StandardLabelProvider()
			{
				@Override
				public String getText(final Object element)
				{
					// Shows the day of the month, the short month name and the full weekday name
					// in parentheses, using the default locale.
					return new SimpleDateFormat("d MMM (EEEE)").format(((Calendar) element).getTime());
				}
			});
			
			final List<Calendar> days = new ArrayList<Calendar>();
			Calendar c = Util.createFromDate(from.getDate());
			
			c.add(Calendar.DAY_OF_YEAR, -2); // La lista comienza 2 días antes del primer día
			
			Util.cleanSmallTimes(c);
			days.add(c);
			
			// Entries follow one day apart until the last one is no longer before the end date or
			// 15 are held; a three-week range is therefore cut at 15 entries.
			while(c.before(Util.createFromDate(to.getDate())) && days.size() < 15)
			{
				c = (Calendar) c.clone();
				c.add(Calendar.DAY_OF_YEAR, 1);
				Util.cleanSmallTimes(c);
				days.add(c);
			}
			
			days.get(0).getTime();
			
			combo.setInput(days);
		}
	}
	
	@Override
	public void doRefresh()
	{
		updating = true;
		if(post != null)
		{
			final long value = Util.toLong(pvm.getSetting(key, post).get());
			
			new SyncRunnable()
			{
				@SuppressWarnings("unchecked")
				@Override
				public Object run()
				{
					if(combo.getControl().isDisposed()) return null;
					
					combo.getControl().setEnabled(true);
					
					// A stored 0 leaves the combo with no selection.
					if(value != 0)
					{
						// Hour mode wins when both time bits are set.
						if(time)
						{
							Calendar c = Util.createFromMillis(value);
							int hour = c.get(Calendar.HOUR_OF_DAY);
							combo.setSelection(new StructuredSelection(hour));
						}
						else if(time_minute)
						{
							Calendar c = Util.createFromMillis(value);
							int minute = c.get(Calendar.MINUTE);
							combo.setSelection(new StructuredSelection(minute));
						}
						else
						{
							Calendar c = Util.createFromMillis(value);
							// The stored time goes through the same cleanSmallTimes call as the
							// list entries, so contains can match it against them. Day mode needs
							// setDays to have set the list input before the first refresh.
							Util.cleanSmallTimes(c);
							
							List<Calendar> list = (List<Calendar>)combo.getInput();
							Calendar teset = list.get(0);
							
							if(((List<Calendar>)combo.getInput()).contains(c))
								combo.setSelection(new StructuredSelection(c));
							else
								combo.setSelection(new StructuredSelection());
						}
					}
					else
						combo.setSelection(new StructuredSelection());
					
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
