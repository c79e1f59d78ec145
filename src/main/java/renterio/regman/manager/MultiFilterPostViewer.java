/*
 * Filter selector for registration posts: two translated sentinel strings stand for "all
 * registrations" and "removed", and the rest are PostWrapperFilters loaded from the form wrapper.
 * setForm loads the filters in the background and resets the choice to "all". init() selects "all"
 * and enables refreshes, and accept() decides per post which list it belongs in.
 */
package renterio.regman.manager;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.Revision;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

import renterio.async.AsyncTask;
import renterio.filter.MultiFilter;
import renterio.filter.MultiFilterViewer;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.util.GUI;

public class MultiFilterPostViewer extends MultiFilterViewer {
	/**
	 * Compared by identity throughout, so callers must use these exact constants rather than equal
	 * strings.
	 */
	static public final String ALLA=T.T("(Alla anmälningar)");
	static public final String REMOVED=T.T("(Borttagna)");
	private SWTFormWrapper formWrapper;
	private boolean inited=false;
	public MultiFilterPostViewer(Composite parent, int style) {
		super(parent,style);
		setDefaultText("(Alla anmälningar)");
		

	}

	public void setForm(final SWTFormWrapper formWrapper)
	{
		this.formWrapper=formWrapper;
		
		
		// Loading filters may be slow, so it runs as a fast-priority background task; the GUI part
		// resets the selection to ALLA once they arrive.
		new AsyncTask(GUI.PRIORITY_FAST)
		{
			private FilterCollection filters;
			@Override
			protected void updateGUI() {
				setFilters(filters);
				filter=ALLA;
				filterViewer.refresh();
				// Before init() has run, the widgets are only updated; no filtering pass is
				// started.
				if (inited)
					refresh();
			}

			@Override
			protected void runTask() {
				filters=formWrapper.getFilters();
				
			}
			
		}.start();
		
	}
	
	public void init()
	{
		filterViewer.setSelection(new StructuredSelection(ALLA));
		inited=true;
		refresh();
	}
	
	/**
	 * Returns the selected filter if it is a PostWrapperFilter (the sentinels are not), followed
	 * by every non-null extra filter.
	 */
	public List<PostWrapperFilter<RootPostWrapper>> getPAPFilters()
	{
		List<PostWrapperFilter<RootPostWrapper>> list = new ArrayList<PostWrapperFilter<RootPostWrapper>>();
		
		final Object filter = this.filter;
				
		if (filter instanceof PostWrapperFilter)
			list.add((PostWrapperFilter<RootPostWrapper>) filter);
		
		for (final MultiFilter f : extraFilters.values())
		{
			if (f != null)
				list.add((PostWrapperFilter) f);
		}
		
		return list;		
	}

	
	@Override
	protected boolean accept(Object object, Object filter, boolean invert) {
		RootPostWrapper pw=(RootPostWrapper)object;
		
		// A post counts as removed when an approved REMOVE revision matches it.
		boolean removed=pw.statusMatches(Revision.Status.APPROVED,Revision.Action.REMOVE);
		// With invert set, the sentinels accept no post at all; for any other filter, posts that
		// are not removed are accepted.
		if (invert)
		{
			if (filter==REMOVED)
				return false;
			if (filter==ALLA)
				return false;
			return !removed;

		}
		else
		{
			// REMOVED shows only removed posts; ALLA and any other filter show only posts that are
			// not removed.
			if (filter==REMOVED)
				return removed;
			if (filter==ALLA)
				return !removed;
			return !removed;
			
			
		}

	}

	@Override
	protected String[] getFirst() {		
		return new String[]{ALLA};
	}

	@Override
	protected String getAll() {		
		return ALLA;
	}

	@Override
	protected String[] getLast() {
		return new String[]{REMOVED};
	}

	@Override
	protected String getDefault() {		
		return ALLA;
	}
	
	/**
	 * Matches the exact runtime class only, so a subclass of clazz is not counted.
	 */
	public boolean containsFilter(Class<? extends PostWrapperFilter> clazz)
	{
		for (Object f : this.getSelectedFilters())
		{
			if (f.getClass()==clazz)
				return true;
		}
		return false;
	}
}
