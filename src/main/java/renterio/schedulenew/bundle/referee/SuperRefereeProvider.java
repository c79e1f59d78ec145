/*
 * Supplies a referee tree to a JFace viewer. The roots come from a query of the edition's and
 * subcup's referees that are not listed as anyone's sub-referee. Children are each referee's
 * sub-referees, loaded through a Monitor. The parent is the referee's super referee. inputChanged
 * must receive an Object[] of edition and subcup, and it stores the viewer used by the update
 * callback.
 */
package renterio.schedulenew.bundle.referee;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.providers.content.EntityProvider;

public class SuperRefereeProvider extends EntityProvider<Referee> implements ITreeContentProvider
{
	/**
	 * Monitor whose per-referee value is the list of sub-referees from create; finish does
	 * nothing.
	 */
	private class SubRefereeMonitor extends Monitor<List<Referee>>
	{

		public SubRefereeMonitor()
		{
			super(new ArrayList<Referee>());
		}
		
		@Override
		protected List<Referee> create(Object object)
		{
			Referee referee = (Referee)object;
			
			return referee.getSubReferees();
		}

		@Override
		protected void finish(boolean changed)
		{
		}
		
	}
	
	/**
	 * Roots: referees of edition %d and subcup %d whose id does not appear as a subRefereeId in
	 * rel_subreferees.
	 */
	private static final Query getReferees = new Query(SuperRefereeProvider.class, 7, "SELECT r.* FROM cm.entityView_Referees AS r " +
			"		WHERE r.editionId = %d AND" +
			"			  r.subcupId = %d AND" +
			"			  r.id NOT IN (SELECT sr.subRefereeId FROM cm.rel_subreferees AS sr WHERE subRefereeId=r.id)");
	
	private Edition edition;
	private SubCup subcup;
	private SubRefereeMonitor monitor = new SubRefereeMonitor();
	private StructuredViewer viewer;

	public SuperRefereeProvider(SelectionHandler sh)
	{
		super(Referee.class, getReferees, sh);
	}

	@Override
	public Object[] getChildren(Object object)
	{
		// Returns the monitor's list for this referee as an array.
		return monitor.retrieve(object).toArray();
	}

	@Override
	public Object getParent(Object object)
	{
		Referee referee = (Referee)object;
		
		return referee.getSuperReferee();
	}

	@Override
	public boolean hasChildren(Object object)
	{
		// Reports children when the monitor's current list is non-empty. The callback refreshes
		// this element in the viewer when an update arrives, and that viewer is assigned only by
		// inputChanged.
		return !monitor.retreive(object, new Monitor.MonitorCallback<List<Referee>>() {

			@Override
			public void handleUpdate(Object o, List<Referee> value)
			{
				new ASyncRunnable() {
					
					@Override
					public void run()
					{
						viewer.refresh(o);
					}
				};
			}
		}).isEmpty();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		super.inputChanged(viewer, oldInput, newInput);
		if (newInput == null) return;
		
		// Expects the input array to hold the Edition at index 0 and the SubCup at index 1; a null
		// input returns before anything is stored.
		Object[] input  = (Object[])newInput;
		this.viewer = (StructuredViewer)viewer;
		edition = (Edition)input[0];
		subcup = (SubCup)input[1];
	}

}
